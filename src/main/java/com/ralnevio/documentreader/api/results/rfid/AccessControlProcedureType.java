/*
 * Reads one access control procedure of the RFID session. RfidPart keeps the whole JSON, and only
 * the Notifications list is exposed; write puts that list back over the kept JSON.
 */
package com.ralnevio.documentreader.api.results.rfid;

import com.ralnevio.documentreader.api.utils.JsonUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * An access control procedure run with the chip, with its notifications.
 */
public class AccessControlProcedureType extends RfidPart {
    public List<Object> notifications = new ArrayList<>();

    public static AccessControlProcedureType fromJson(JSONObject json) {
        AccessControlProcedureType val = read(json, new AccessControlProcedureType());
        // read returns null for null input, so this check also keeps optJSONArray from being
        // called on a null object.
        if (val != null) {
            val.notifications = JsonUtil.values(json.optJSONArray("Notifications"));
        }
        return val;
    }

    @Override
    void write(JSONObject json) throws JSONException {
        json.put("Notifications", new JSONArray(notifications));
    }
}
