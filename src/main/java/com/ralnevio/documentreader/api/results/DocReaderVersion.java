package com.ralnevio.documentreader.api.results;

import org.json.JSONObject;

/**
 * The versions of the core and its database, from the init answer. No line reads a part of it, so it keeps the JSON it was read from and writes it back
 * unchanged.
 */
public class DocReaderVersion {
    private JSONObject json;

    public static DocReaderVersion fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }

        DocReaderVersion val = new DocReaderVersion();
        val.json = json;
        return val;
    }

    public String toJson() {
        return json.toString();
    }
}
