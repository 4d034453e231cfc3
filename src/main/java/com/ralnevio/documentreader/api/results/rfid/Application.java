package com.ralnevio.documentreader.api.results.rfid;

import com.ralnevio.documentreader.api.utils.JsonUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * An application on the chip, such as the eMRTD application, with the files read from it.
 */
public class Application extends RfidPart {
    public List<File> files = new ArrayList<>();

    public static Application fromJson(JSONObject json) {
        Application val = read(json, new Application());
        if (val != null) {
            val.files = JsonUtil.fromJsonArray(json.optJSONArray("Files"), File::fromJson);
        }
        return val;
    }

    @Override
    void write(JSONObject json) throws JSONException {
        json.put("Files", JsonUtil.toJsonArray(files, File::toJson));
    }
}
