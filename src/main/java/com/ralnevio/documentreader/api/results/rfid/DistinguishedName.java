/*
 * Keeps a name's whole JSON through RfidPart and exposes its Attributes array as a list.
 * CertificateChain nests it by calling toJsonObject.
 */
package com.ralnevio.documentreader.api.results.rfid;

import com.ralnevio.documentreader.api.utils.JsonUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The distinguished name of a certificate's issuer or subject, as its attributes.
 */
public class DistinguishedName extends RfidPart {
    public List<Object> attributes = new ArrayList<>();

    public static DistinguishedName fromJson(JSONObject json) {
        DistinguishedName val = read(json, new DistinguishedName());
        if (val != null) {
            val.attributes = JsonUtil.values(json.optJSONArray("Attributes"));
        }
        return val;
    }

    @Override
    void write(JSONObject json) throws JSONException {
        // new JSONArray wraps the current list, so elements added or removed since reading replace
        // the Attributes array that was read.
        json.put("Attributes", new JSONArray(attributes));
    }
}
