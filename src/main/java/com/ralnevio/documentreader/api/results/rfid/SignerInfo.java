/*
 * Reads and writes one signer of an RFID security object as JSON. fromJson lets RfidPart's shared
 * read build the object, then fills the issuer, the signed attributes, the certificate chain and
 * the notifications from their keys; write puts the same four keys back. Missing arrays become
 * empty lists, and certificate chain entries that CertificateChain.fromJson rejects are dropped.
 */
package com.ralnevio.documentreader.api.results.rfid;

import com.ralnevio.documentreader.api.utils.JsonUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A signer of a security object, with the chain of its certificate.
 */
public class SignerInfo extends RfidPart {
    public DistinguishedName issuer;
    public List<Object> signedAttributes = new ArrayList<>();
    public List<CertificateChain> certificateChain = new ArrayList<>();
    public List<Object> notifications = new ArrayList<>();

    public static SignerInfo fromJson(JSONObject json) {
        // When the shared read gives null, fromJson returns null and reads none of the keys below.
        SignerInfo val = read(json, new SignerInfo());
        if (val != null) {
            val.issuer = DistinguishedName.fromJson(json.optJSONObject("Issuer"));
            val.signedAttributes = JsonUtil.values(json.optJSONArray("SignedAttributes"));
            val.certificateChain = JsonUtil.fromJsonArray(json.optJSONArray("CertificateChain"), CertificateChain::fromJson);
            val.notifications = JsonUtil.values(json.optJSONArray("Notifications"));
        }
        return val;
    }

    @Override
    void write(JSONObject json) throws JSONException {
        // org.json drops a key put with a null value, so a signer without an issuer is written
        // without an Issuer key.
        json.put("Issuer", issuer == null ? null : issuer.toJsonObject());
        // The raw values read by JsonUtil.values go back unchanged, wrapped as a JSONArray.
        json.put("SignedAttributes", new JSONArray(signedAttributes));
        json.put("CertificateChain", JsonUtil.toJsonArray(certificateChain, CertificateChain::toJson));
        json.put("Notifications", new JSONArray(notifications));
    }
}
