package com.ralnevio.documentreader.api.results;

import com.ralnevio.common.utils.RegulaLog;

import org.json.JSONObject;

/**
 * The core's progress while it reads the chip: code is the data group being read (0 while the
 * application is selected), value the percent done.
 */
public class DocumentReaderNotification {
    public int code;
    public int value;

    public static DocumentReaderNotification fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }

        DocumentReaderNotification val = new DocumentReaderNotification();
        val.code = json.optInt("code");
        val.value = json.optInt("value");
        return val;
    }

    public String toJson() {
        String res = null;

        try {
            res = new JSONObject().put("code", this.code).put("value", this.value).toString();
        } catch (Exception e) {
            RegulaLog.d(e);
        }

        return res;
    }
}
