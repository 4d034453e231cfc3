/*
 * Exposes a security object's notifications and its signer infos, the latter built by
 * SignerInfo.fromJson. Both are written back over the JSON kept by RfidPart.
 */
package com.ralnevio.documentreader.api.results.rfid;

import com.ralnevio.documentreader.api.utils.JsonUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A document security object of the chip, with its signers.
 */
public class SecurityObject extends RfidPart {
    public List<Object> notifications = new ArrayList<>();
    public List<SignerInfo> signerInfos = new ArrayList<>();

    public static SecurityObject fromJson(JSONObject json) {
        SecurityObject val = read(json, new SecurityObject());
        // read gives null for null input, so the lists are filled only for a real object.
        if (val != null) {
            val.notifications = JsonUtil.values(json.optJSONArray("Notifications"));
            val.signerInfos = JsonUtil.fromJsonArray(json.optJSONArray("SignerInfos"), SignerInfo::fromJson);
        }
        return val;
    }

    @Override
    void write(JSONObject json) throws JSONException {
        json.put("Notifications", new JSONArray(notifications));
        // Notifications are written as the element objects JsonUtil.values produced, while the
        // signer infos are rebuilt from each SignerInfo.
        json.put("SignerInfos", JsonUtil.toJsonArray(signerInfos, SignerInfo::toJson));
    }
}
