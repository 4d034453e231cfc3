/*
 * Maps one candidate text value and its source type between JSON and fields; value and
 * originalValue are kept side by side exactly as read.
 */
package com.ralnevio.documentreader.api.results;

import com.ralnevio.common.utils.RegulaLog;

import org.json.JSONObject;

/**
 * One candidate value of a text field, as read from one source.
 */
public class DocumentReaderValue {
    public int sourceType;
    public String value;
    public String originalValue;

    public static DocumentReaderValue fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }

        DocumentReaderValue val = new DocumentReaderValue();
        val.sourceType = json.optInt("sourceType");
        // Missing keys give null for both strings, not empty strings. toJson then leaves them out,
        // because JSONObject.put with a null value removes the key.
        val.value = json.optString("value", null);
        val.originalValue = json.optString("originalValue", null);
        return val;
    }

    public String toJson() {
        String res = null;

        try {
            JSONObject json = new JSONObject();
            json.put("sourceType", this.sourceType);
            json.put("value", this.value);
            json.put("originalValue", this.originalValue);
            res = json.toString();
        } catch (Exception e) {
            // Only logged; toJson returns null in that case.
            RegulaLog.d(e);
        }

        return res;
    }
}
