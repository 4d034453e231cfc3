/*
 * Exposes four arrays of a chip file as lists: three kinds of document fields and the
 * notifications. RfidPart keeps the rest of the file's JSON for writing back.
 */
package com.ralnevio.documentreader.api.results.rfid;

import com.ralnevio.documentreader.api.utils.JsonUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A file read from a chip application: the document fields it gave, and its notifications.
 */
public class File extends RfidPart {
    public List<Object> docFieldsGraphics = new ArrayList<>();
    public List<Object> docFieldsOriginals = new ArrayList<>();
    public List<Object> docFieldsText = new ArrayList<>();
    public List<Object> notifications = new ArrayList<>();

    /**
     * The lists read from the JSON replace the empty defaults only when json is non-null; a null
     * input gives a null File.
     */
    public static File fromJson(JSONObject json) {
        File val = read(json, new File());
        if (val != null) {
            val.docFieldsGraphics = JsonUtil.values(json.optJSONArray("DocFields_Graphics"));
            val.docFieldsOriginals = JsonUtil.values(json.optJSONArray("DocFields_Originals"));
            val.docFieldsText = JsonUtil.values(json.optJSONArray("DocFields_Text"));
            val.notifications = JsonUtil.values(json.optJSONArray("Notifications"));
        }
        return val;
    }

    @Override
    void write(JSONObject json) throws JSONException {
        json.put("DocFields_Graphics", new JSONArray(docFieldsGraphics));
        json.put("DocFields_Originals", new JSONArray(docFieldsOriginals));
        json.put("DocFields_Text", new JSONArray(docFieldsText));
        json.put("Notifications", new JSONArray(notifications));
    }
}
