/*
 * Holds the text fields of one result. fromJson builds each element of the fields array with
 * DocumentReaderTextField.fromJson, and toJson writes each one back with
 * DocumentReaderTextField.toJson.
 */
package com.ralnevio.documentreader.api.results;

import com.ralnevio.common.utils.RegulaLog;
import com.ralnevio.documentreader.api.utils.JsonUtil;

import org.json.JSONObject;

import java.util.List;

public class DocumentReaderTextResult {
    /**
     * DocReaderResultsJsonParser appends the fields of later containers to this list with addAll.
     */
    public List<DocumentReaderTextField> fields;

    public static DocumentReaderTextResult fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }

        DocumentReaderTextResult val = new DocumentReaderTextResult();
        val.fields = JsonUtil.fromJsonArray(json.optJSONArray("fields"), DocumentReaderTextField::fromJson);
        return val;
    }

    public String toJson() {
        String res = null;

        try {
            JSONObject json = new JSONObject();
            json.put("fields", JsonUtil.toJsonArray(this.fields, DocumentReaderTextField::toJson));
            res = json.toString();
        } catch (Exception e) {
            // Only logged, so toJson returns null when serialization fails.
            RegulaLog.d(e);
        }

        return res;
    }
}
