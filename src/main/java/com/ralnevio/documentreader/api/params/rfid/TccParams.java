/*
 * Holds the two TCC service addresses, each set separately, and turns them into a JSON object with
 * the keys serviceUrlTA and serviceUrlPA. How an address that was never set is written depends on
 * JsonUtil.safePutKeyValue.
 */
package com.ralnevio.documentreader.api.params.rfid;

import com.ralnevio.documentreader.api.utils.JsonUtil;

import org.json.JSONObject;

/**
 * The addresses of the TCC service for terminal (TA) and passive (PA) authentication.
 */
public class TccParams {
    private String serviceUrlTA;
    private String serviceUrlPA;

    public void setServiceUrlTA(String serviceUrlTA) {
        this.serviceUrlTA = serviceUrlTA;
    }

    public void setServiceUrlPA(String serviceUrlPA) {
        this.serviceUrlPA = serviceUrlPA;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        JsonUtil.safePutKeyValue(json, "serviceUrlTA", serviceUrlTA);
        JsonUtil.safePutKeyValue(json, "serviceUrlPA", serviceUrlPA);
        return json;
    }
}
