/*
 * Turns the core's init answer into fields the reader keeps. fromJson reads every key with a
 * default, so a missing key leaves status, rfidAvailable and showLogo false and message null, and
 * InitTask.applyAnswer then copies license, version and scenarios onto DocumentReader.
 */
package com.ralnevio.documentreader.api;

import com.ralnevio.documentreader.api.results.DocReaderVersion;
import com.ralnevio.documentreader.api.results.DocumentReaderScenario;
import com.ralnevio.documentreader.api.utils.JsonUtil;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The core's init answer:
 * <pre>
 * {"status":bool, "message":"...", "rfidAvailable":bool, "showLogo":bool,
 *  "license":{"rfidAvailable":bool}, "version":{...}, "scenarios":[{"uvTorch":bool}, ...]}
 * </pre>
 * A new object, or an unreadable answer, is not initialized.
 */
class InitializationResponse {
    private boolean status;
    private String message;
    private boolean rfidAvailable;
    private boolean showLogo;
    /**
     * Starts as an empty License so a new object never holds null here; License.fromJson also
     * returns an empty one when "license" is absent.
     */
    License license = new License();
    DocReaderVersion version;
    List<DocumentReaderScenario> scenarios = new ArrayList<>();

    static InitializationResponse fromJson(JSONObject json) {
        InitializationResponse response = new InitializationResponse();
        response.status = json.optBoolean("status");
        // The null fallback keeps a missing "message" as null instead of an empty string.
        response.message = json.optString("message", null);
        response.rfidAvailable = json.optBoolean("rfidAvailable");
        response.showLogo = json.optBoolean("showLogo");
        response.license = License.fromJson(json.optJSONObject("license"));
        response.version = DocReaderVersion.fromJson(json.optJSONObject("version"));
        response.scenarios = JsonUtil.fromJsonArray(json.optJSONArray("scenarios"), DocumentReaderScenario::fromJson);
        return response;
    }

    boolean isStatus() {
        return status;
    }

    String getMessage() {
        return message;
    }

    boolean isRfidAvailable() {
        return rfidAvailable;
    }

    boolean isShowLogo() {
        return showLogo;
    }
}
