package com.ralnevio.documentreader.api.results;

import org.json.JSONObject;

/**
 * The visible digital seal (non-constant) data. No line reads a part of it, so it keeps the JSON it was read from and writes it back
 * unchanged.
 */
public class VDSNCData {
    private JSONObject json;

    public static VDSNCData fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }

        VDSNCData val = new VDSNCData();
        val.json = json;
        return val;
    }

    public String toJson() {
        return json.toString();
    }
}
