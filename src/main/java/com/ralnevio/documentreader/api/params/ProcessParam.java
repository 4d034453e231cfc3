package com.ralnevio.documentreader.api.params;

import com.ralnevio.documentreader.api.utils.JsonUtil;

import org.json.JSONObject;

public class ProcessParam {
    /**
     * Copied from the ImageInputParam by CoreProcessParams; null leaves it out of the core JSON.
     */
    public Boolean uvTorchEnabled;
    public FaceMetaData[] faceMetaData;
    private boolean manualCrop;
    private boolean logs;
    /**
     * Seconds the RFID screen waits for a finished reading; null means no limit.
     */
    private Double timeoutRfid;

    public boolean isManualCropAvailable() {
        return manualCrop;
    }

    public void setManualCrop(boolean manualCrop) {
        this.manualCrop = manualCrop;
    }

    public boolean isLogEnable() {
        return logs;
    }

    public void setLogs(boolean logs) {
        this.logs = logs;
    }

    public Double getTimeoutRfid() {
        return timeoutRfid;
    }

    public void setTimeoutRfid(Double timeoutRfid) {
        this.timeoutRfid = timeoutRfid;
    }

    JSONObject getCoreJson() {
        JSONObject json = new JSONObject();
        JsonUtil.safePutKeyValue(json, "uvTorchEnabled", uvTorchEnabled);
        JsonUtil.safePutKeyValue(json, "manualCrop", manualCrop);
        JsonUtil.safePutKeyValue(json, "logs", logs);
        JsonUtil.safePutKeyValue(json, "timeoutRfid", timeoutRfid);
        return json;
    }
}
