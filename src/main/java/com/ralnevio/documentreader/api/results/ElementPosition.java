/*
 * Converts an element's box size and four corner points between JSON and android.graphics.Point
 * fields. The two private helpers turn one corner object with x and y keys into a Point and back.
 */
package com.ralnevio.documentreader.api.results;

import android.graphics.Point;

import com.ralnevio.common.utils.RegulaLog;

import org.json.JSONObject;

/**
 * Where an element lies on the image: the size of its box and its four corners, in image pixels.
 */
public class ElementPosition {
    public int width;
    public int height;
    public Point leftTop;
    public Point rightTop;
    public Point leftBottom;
    public Point rightBottom;

    public static ElementPosition fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }

        ElementPosition val = new ElementPosition();
        val.width = json.optInt("width");
        val.height = json.optInt("height");
        // A missing or non-object corner gives a null Point. A corner that is present but lacks x
        // or y gets 0 for that coordinate from optInt.
        val.leftTop = pointFromJson(json.optJSONObject("leftTop"));
        val.rightTop = pointFromJson(json.optJSONObject("rightTop"));
        val.leftBottom = pointFromJson(json.optJSONObject("leftBottom"));
        val.rightBottom = pointFromJson(json.optJSONObject("rightBottom"));
        return val;
    }

    public String toJson() {
        String res = null;

        try {
            JSONObject json = new JSONObject();
            json.put("width", this.width);
            json.put("height", this.height);
            // pointToJson gives null for a null corner, and put with null drops the key, so an
            // absent corner stays absent on the way back. A leftTop of {x:10,y:20} round-trips to
            // the same object.
            json.put("leftTop", pointToJson(leftTop));
            json.put("rightTop", pointToJson(rightTop));
            json.put("leftBottom", pointToJson(leftBottom));
            json.put("rightBottom", pointToJson(rightBottom));
            res = json.toString();
        } catch (Exception e) {
            RegulaLog.d(e);
        }

        return res;
    }

    private static Point pointFromJson(JSONObject json) {
        return json == null ? null : new Point(json.optInt("x"), json.optInt("y"));
    }

    /**
     * Declared to throw because JSONObject.put is declared to throw JSONException; toJson catches
     * it.
     */
    private static JSONObject pointToJson(Point point) throws Exception {
        return point == null ? null : new JSONObject().put("x", point.x).put("y", point.y);
    }
}
