package com.ralnevio.documentreader.api.results;

import org.json.JSONObject;

/**
 * A processing scenario the licence allows, from the init answer.
 */
public class DocumentReaderScenario {
    public boolean uvTorch;

    public static DocumentReaderScenario fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }

        DocumentReaderScenario val = new DocumentReaderScenario();
        val.uvTorch = json.optBoolean("uvTorch");
        return val;
    }
}
