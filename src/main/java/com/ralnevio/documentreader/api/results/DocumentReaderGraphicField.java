/*
 * Maps one image record between JSON and fields, and decodes its Base64 payload into an Android
 * Bitmap on demand. Each getBitmap call decodes again, since nothing is cached.
 */
package com.ralnevio.documentreader.api.results;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.ralnevio.common.utils.RegulaLog;

import org.json.JSONObject;

/**
 * One image of the results. value holds the encoded image (PNG or JPEG) in Base64.
 */
public class DocumentReaderGraphicField {
    public int fieldType;
    public int sourceType;
    public int pageIndex;
    public int light;
    public String value;

    /**
     * @return the decoded image, or null when there is none or it can't be decoded
     */
    public Bitmap getBitmap() {
        if (value == null) {
            return null;
        }

        try {
            // Base64.decode throws IllegalArgumentException on malformed input, which is caught
            // below. Bytes that decode but are not an image make BitmapFactory return null
            // instead.
            byte[] bytes = Base64.decode(value, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IllegalArgumentException e) {
            RegulaLog.d(e);
            return null;
        }
    }

    public static DocumentReaderGraphicField fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }

        DocumentReaderGraphicField val = new DocumentReaderGraphicField();
        val.fieldType = json.optInt("fieldType");
        val.sourceType = json.optInt("sourceType");
        val.pageIndex = json.optInt("pageIndex");
        val.light = json.optInt("light");
        // A missing value key gives null, not an empty string, which is what lets getBitmap report
        // that there is no image.
        val.value = json.optString("value", null);
        return val;
    }

    public String toJson() {
        String res = null;

        try {
            JSONObject json = new JSONObject();
            json.put("fieldType", this.fieldType);
            json.put("sourceType", this.sourceType);
            json.put("pageIndex", this.pageIndex);
            json.put("light", this.light);
            // JSONObject.put with a null value removes the key, so a field with no image is
            // written without a value key.
            json.put("value", this.value);
            res = json.toString();
        } catch (Exception e) {
            RegulaLog.d(e);
        }

        return res;
    }
}
