package com.ralnevio.documentreader.api;

import org.json.JSONObject;

/**
 * What the licence allows, from the core's init answer.
 */
public class License {
    private boolean rfidAvailable;

    static License fromJson(JSONObject json) {
        License license = new License();
        if (json != null) {
            license.rfidAvailable = json.optBoolean("rfidAvailable");
        }
        return license;
    }

    public boolean isRfidAvailable() {
        return rfidAvailable;
    }
}
