package com.ralnevio.documentreader.api.utils;

import com.ralnevio.common.utils.RegulaLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * Puts that log a JSONException instead of throwing it, so the key is left out.
 */
public class JsonUtil {

    public static void safePutKeyValue(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            RegulaLog.e(e);
        }
    }

    public static void safePutObjectValue(JSONObject json, String key, Object value) {
        safePutKeyValue(json, key, value);
    }

    /**
     * Reads the objects of a JSON array with their own fromJson. Entries that are not objects, or
     * that fromJson rejects, are skipped; a missing array gives an empty list.
     */
    public static <T> List<T> fromJsonArray(JSONArray array, Function<JSONObject, T> fromJson) {
        List<T> list = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                T item = fromJson.apply(array.optJSONObject(i));
                if (item != null) {
                    list.add(item);
                }
            }
        }
        return list;
    }

    /**
     * Writes each item with its own toJson; null items and null strings are left out.
     */
    public static <T> JSONArray toJsonArray(List<T> list, Function<T, String> toJson) throws JSONException {
        JSONArray array = new JSONArray();
        for (T item : list) {
            String itemJson = item == null ? null : toJson.apply(item);
            if (itemJson != null) {
                array.put(new JSONObject(itemJson));
            }
        }
        return array;
    }

    /**
     * The plain values of a JSON array; a missing array gives an empty list.
     */
    public static List<Object> values(JSONArray array) {
        List<Object> list = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                list.add(array.opt(i));
            }
        }
        return list;
    }
}
