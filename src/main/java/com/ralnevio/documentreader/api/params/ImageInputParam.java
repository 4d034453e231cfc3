/*
 * Describes an input image's size and pixel format. toJson writes only width, height and type, so
 * cameraType and uvTorchEnabled are left out of that JSON.
 */
package com.ralnevio.documentreader.api.params;

import com.ralnevio.documentreader.api.utils.JsonUtil;

import org.json.JSONObject;

public class ImageInputParam {
    private final int width;
    private final int height;
    /**
     * The pixel format: 254 for a Bitmap, android.graphics.ImageFormat values for camera frames.
     */
    private final int type;
    int cameraType;
    /**
     * Boxed so that an unset value stays null, which ProcessParam then leaves out of the core
     * JSON.
     */
    Boolean uvTorchEnabled;

    public ImageInputParam(int width, int height, int type) {
        this.width = width;
        this.height = height;
        this.type = type;
    }

    JSONObject toJson() {
        JSONObject json = new JSONObject();
        JsonUtil.safePutKeyValue(json, "width", width);
        JsonUtil.safePutKeyValue(json, "height", height);
        JsonUtil.safePutKeyValue(json, "type", type);
        return json;
    }
}
