/*
 * Serializes one face as {"ID":id,"rect":{"left","top","right","bottom"}}, with integer edges
 * taken from the Rect.
 */
package com.ralnevio.documentreader.api.params;

import android.graphics.Rect;

import com.ralnevio.documentreader.api.utils.JsonUtil;

import org.json.JSONObject;

/**
 * A face already found on the input image, handed to the core with its rectangle.
 */
public class FaceMetaData {
    private final int id;
    private final Rect bounds;

    public FaceMetaData(int id, Rect bounds) {
        this.id = id;
        this.bounds = bounds;
    }

    JSONObject toJsonObject() {
        // The constructor keeps the Rect itself, so edges changed after construction are
        // serialized with their new values.
        JSONObject rect = new JSONObject();
        JsonUtil.safePutKeyValue(rect, "left", bounds.left);
        JsonUtil.safePutKeyValue(rect, "top", bounds.top);
        JsonUtil.safePutKeyValue(rect, "right", bounds.right);
        JsonUtil.safePutKeyValue(rect, "bottom", bounds.bottom);
        JSONObject json = new JSONObject();
        JsonUtil.safePutKeyValue(json, "ID", id);
        JsonUtil.safePutKeyValue(json, "rect", rect);
        return json;
    }
}
