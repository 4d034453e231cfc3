/*
 * Holds the image fields of one result. fromJson builds each element of the fields array with
 * DocumentReaderGraphicField.fromJson, and toJson writes each one back with
 * DocumentReaderGraphicField.toJson.
 */
package com.ralnevio.documentreader.api.results;

import com.ralnevio.common.utils.RegulaLog;
import com.ralnevio.documentreader.api.utils.JsonUtil;

import org.json.JSONObject;

import java.util.List;

public class DocumentReaderGraphicResult {
    /**
     * DocReaderResultsJsonParser appends the fields of later containers to this list with addAll.
     */
    public List<DocumentReaderGraphicField> fields;

    public static DocumentReaderGraphicResult fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }

        DocumentReaderGraphicResult val = new DocumentReaderGraphicResult();
        val.fields = JsonUtil.fromJsonArray(json.optJSONArray("fields"), DocumentReaderGraphicField::fromJson);
        return val;
    }

    public String toJson() {
        String res = null;

        try {
            JSONObject json = new JSONObject();
            json.put("fields", JsonUtil.toJsonArray(this.fields, DocumentReaderGraphicField::toJson));
            res = json.toString();
        } catch (Exception e) {
            // Only logged, so toJson returns null when serialization fails.
            RegulaLog.d(e);
        }

        return res;
    }
}
