package com.ralnevio.documentreader.api.results.authenticity;

import org.json.JSONObject;

/**
 * The authenticity checks of the document. No line reads a part of it, so it keeps the JSON it was read from and writes it back
 * unchanged.
 */
public class DocumentReaderAuthenticityResult {
    private JSONObject json;

    public static DocumentReaderAuthenticityResult fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }

        DocumentReaderAuthenticityResult val = new DocumentReaderAuthenticityResult();
        val.json = json;
        return val;
    }

    public String toJson() {
        return json.toString();
    }
}
