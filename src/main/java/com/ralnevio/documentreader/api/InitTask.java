package com.ralnevio.documentreader.api;

import android.content.Context;
import android.nfc.NfcAdapter;
import android.os.AsyncTask;

import com.ralnevio.common.utils.RegulaLog;
import com.ralnevio.documentreader.api.completions.IDocumentReaderInitCompletion;
import com.ralnevio.documentreader.api.errors.DocumentReaderException;
import com.ralnevio.documentreader.api.params.BaseDocReaderConfig;
import com.ralnevio.documentreader.api.params.Device7310Config;
import com.ralnevio.documentreader.api.params.DocReaderConfig;
import com.ralnevio.documentreader.api.utils.JsonUtil;

import org.json.JSONObject;

/**
 * Asks the core to initialize with the config's licence, then applies its answer to the reader
 * and tells the latest completion.
 */
class InitTask extends AsyncTask<Void, Object, Void> {
    private final Context context;
    private final BaseDocReaderConfig config;
    private IDocumentReaderInitCompletion completion;
    private JSONObject answer;
    private Exception failure;

    InitTask(Context context, BaseDocReaderConfig config, IDocumentReaderInitCompletion completion) {
        this.context = context.getApplicationContext();
        this.config = config;
        this.completion = completion;
    }

    /**
     * A repeated initialization while this one runs is told instead of the first caller.
     */
    void setNewCompletion(IDocumentReaderInitCompletion completion) {
        this.completion = completion;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        try {
            JSONObject params = new JSONObject();
            JsonUtil.safePutKeyValue(params, "licenseUpdate", config.isLicenseUpdate());
            JsonUtil.safePutKeyValue(params, "delayedNNLoad", config.isDelayedNNLoad());
            JsonUtil.safePutKeyValue(params, "blackList", config.getBlackList());
            // A Bluetooth reader's licence is the one stored on the device.
            byte[] license = config instanceof Device7310Config
                    ? ((Device7310Config) config).getBleWrapper().getLicense()
                    : ((DocReaderConfig) config).getLicense();
            answer = new JSONObject(CoreWrapper.getInstance().initialize(license, params.toString()));
        } catch (Exception e) {
            RegulaLog.d(e);
            failure = e;
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        if (failure != null) {
            completion.onInitCompleted(false, new DocumentReaderException(failure));
        } else {
            applyAnswer(answer);
        }
    }

    /**
     * Makes the core's init answer the reader's state and tells the completion its status, with
     * the core's reason when it refused.
     */
    void applyAnswer(JSONObject answer) {
        InitializationResponse response = InitializationResponse.fromJson(answer);
        DocumentReader reader = DocumentReader.Instance();
        reader.initializationResponse = response;
        reader.license = response.license;
        reader.version = response.version;
        reader.availableScenarios = response.scenarios;
        SharedObject.isNativeNfcAvailable = NfcAdapter.getDefaultAdapter(context) != null;
        SharedObject.bleWrapper = config instanceof Device7310Config ? ((Device7310Config) config).getBleWrapper() : null;
        completion.onInitCompleted(response.isStatus(), response.isStatus() ? null : new DocumentReaderException(response.getMessage()));
    }
}
