package com.ralnevio.documentreader.api.results;

import com.ralnevio.common.utils.RegulaLog;

import org.json.JSONObject;

/**
 * The overall status of the checks: 0 failed, 1 passed, 2 not done.
 */
public class DocumentReaderResultsStatus {
    public int overallStatus = 2;

    /**
     * Unlike the other parts, a null JSON gives a status with nothing done, never null.
     */
    public static DocumentReaderResultsStatus fromJson(JSONObject json) {
        DocumentReaderResultsStatus val = new DocumentReaderResultsStatus();
        if (json != null) {
            val.overallStatus = json.optInt("overallStatus", 2);
        }
        return val;
    }

    public String toJson() {
        String res = null;

        try {
            res = new JSONObject().put("overallStatus", this.overallStatus).toString();
        } catch (Exception e) {
            RegulaLog.d(e);
        }

        return res;
    }

    public int getOverallStatus() {
        return overallStatus;
    }
}
