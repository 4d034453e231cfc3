package com.ralnevio.documentreader.api.results.rfid;

import com.ralnevio.common.utils.RegulaLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A part of the RFID session. It keeps the JSON it was read from, so what no line reads is
 * written back unchanged, and writes its lists back over it as they are now.
 */
abstract class RfidPart {
    JSONObject json = new JSONObject();

    abstract void write(JSONObject json) throws JSONException;

    JSONObject toJsonObject() throws JSONException {
        JSONObject out = new JSONObject(json.toString());
        write(out);
        return out;
    }

    public String toJson() {
        try {
            return toJsonObject().toString();
        } catch (JSONException e) {
            RegulaLog.d(e);
            return null;
        }
    }

    static <T extends RfidPart> T read(JSONObject json, T part) {
        if (json == null) {
            return null;
        }
        part.json = json;
        return part;
    }
}
