package com.ralnevio.documentreader.api.results;

import org.json.JSONObject;

/**
 * The barcodes read from the document. No line reads a part of it, so it keeps the JSON it was read from and writes it back
 * unchanged.
 */
public class DocumentReaderBarcodeResult {
    private JSONObject json;

    public static DocumentReaderBarcodeResult fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }

        DocumentReaderBarcodeResult val = new DocumentReaderBarcodeResult();
        val.json = json;
        return val;
    }

    public String toJson() {
        return json.toString();
    }
}
