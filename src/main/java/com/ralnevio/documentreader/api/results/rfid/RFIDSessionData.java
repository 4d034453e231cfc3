/*
 * Top of the RFID tree. It reads the access controls, applications and security objects into typed
 * lists through each type's fromJson, and toJson rebuilds them through each type's toJson over the
 * kept session JSON. DocReaderResultsJsonParser keeps the session of the last container that has
 * one.
 */
package com.ralnevio.documentreader.api.results.rfid;

import com.ralnevio.documentreader.api.utils.JsonUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * What was read from the chip in one RFID session.
 */
public class RFIDSessionData extends RfidPart {
    public List<AccessControlProcedureType> accessControls = new ArrayList<>();
    public List<Application> applications = new ArrayList<>();
    public List<SecurityObject> securityObjects = new ArrayList<>();

    public static RFIDSessionData fromJson(JSONObject json) {
        // A null JSON gives null, which the parser takes to mean this container has no session.
        RFIDSessionData val = read(json, new RFIDSessionData());
        if (val != null) {
            val.accessControls = JsonUtil.fromJsonArray(json.optJSONArray("AccessControls"), AccessControlProcedureType::fromJson);
            val.applications = JsonUtil.fromJsonArray(json.optJSONArray("Applications"), Application::fromJson);
            val.securityObjects = JsonUtil.fromJsonArray(json.optJSONArray("SecurityObjects"), SecurityObject::fromJson);
        }
        return val;
    }

    @Override
    void write(JSONObject json) throws JSONException {
        // Each nested part is written through its own toJson, so changes to lists anywhere below
        // appear in the output.
        json.put("AccessControls", JsonUtil.toJsonArray(accessControls, AccessControlProcedureType::toJson));
        json.put("Applications", JsonUtil.toJsonArray(applications, Application::toJson));
        json.put("SecurityObjects", JsonUtil.toJsonArray(securityObjects, SecurityObject::toJson));
    }
}
