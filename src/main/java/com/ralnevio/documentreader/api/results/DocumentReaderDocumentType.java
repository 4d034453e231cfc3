/*
 * Wraps the single integer of a recognized document type. optInt reads it, giving 0 when the key
 * is missing, and toJson writes it back as a one-key JSON string.
 */
package com.ralnevio.documentreader.api.results;

import com.ralnevio.common.utils.RegulaLog;

import org.json.JSONObject;

/**
 * A document type the core recognized. type 2 is a passport.
 */
public class DocumentReaderDocumentType {
    public int type;

    public static DocumentReaderDocumentType fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }

        DocumentReaderDocumentType val = new DocumentReaderDocumentType();
        val.type = json.optInt("type");
        return val;
    }

    public String toJson() {
        // Stays null if building the string throws; the exception is only logged, so callers get
        // null instead of an exception.
        String res = null;

        try {
            res = new JSONObject().put("type", this.type).toString();
        } catch (Exception e) {
            RegulaLog.d(e);
        }

        return res;
    }
}
