/*
 * Exposes the extensions, the notifications, and the issuer and subject names of one certificate,
 * with the names as nested DistinguishedName parts. Every other key stays in the JSON kept by
 * RfidPart and is written back from there.
 */
package com.ralnevio.documentreader.api.results.rfid;

import com.ralnevio.documentreader.api.utils.JsonUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A certificate of a signer's chain.
 */
public class CertificateChain extends RfidPart {
    public List<Object> extensions = new ArrayList<>();
    public DistinguishedName issuer;
    public List<Object> notifications = new ArrayList<>();
    public DistinguishedName subject;

    public static CertificateChain fromJson(JSONObject json) {
        CertificateChain val = read(json, new CertificateChain());
        if (val != null) {
            val.extensions = JsonUtil.values(json.optJSONArray("Extensions"));
            // A missing or non-object Issuer or Subject gives null, through RfidPart.read.
            val.issuer = DistinguishedName.fromJson(json.optJSONObject("Issuer"));
            val.notifications = JsonUtil.values(json.optJSONArray("Notifications"));
            val.subject = DistinguishedName.fromJson(json.optJSONObject("Subject"));
        }
        return val;
    }

    @Override
    void write(JSONObject json) throws JSONException {
        json.put("Extensions", new JSONArray(extensions));
        // JSONObject.put with null removes the key. Setting issuer or subject to null therefore
        // drops it from the output, even though the copied JSON held it.
        json.put("Issuer", issuer == null ? null : issuer.toJsonObject());
        json.put("Notifications", new JSONArray(notifications));
        // Nested names are written through toJsonObject, so edits to their attribute lists appear
        // here.
        json.put("Subject", subject == null ? null : subject.toJsonObject());
    }
}
