/*
 * Maps the three integers of one image quality check between JSON and fields; optInt reads each
 * missing key as 0.
 */
package com.ralnevio.documentreader.api.results;

import com.ralnevio.common.utils.RegulaLog;

import org.json.JSONObject;

/**
 * One image quality check: its type, the feature it looked at and its result (0 failed, 1 passed,
 * 2 not done).
 */
public class ImageQuality {
    public int type;
    public int result;
    public int featureType;

    public static ImageQuality fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }

        ImageQuality val = new ImageQuality();
        val.type = json.optInt("type");
        // A missing result key reads as 0, which is the failed value, not 2 for not done.
        val.result = json.optInt("result");
        val.featureType = json.optInt("featureType");
        return val;
    }

    public String toJson() {
        String res = null;

        try {
            JSONObject json = new JSONObject();
            json.put("type", this.type);
            json.put("result", this.result);
            json.put("featureType", this.featureType);
            res = json.toString();
        } catch (Exception e) {
            RegulaLog.d(e);
        }

        // Null if building the string threw; the exception is only logged.
        return res;
    }
}
