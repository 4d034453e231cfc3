/*
 * Groups the quality checks of one page: a page index plus the imageQualityList array.
 * ImageQuality.fromJson reads each element and ImageQuality.toJson writes it back.
 */
package com.ralnevio.documentreader.api.results;

import com.ralnevio.common.utils.RegulaLog;
import com.ralnevio.documentreader.api.utils.JsonUtil;

import org.json.JSONObject;

import java.util.List;

/**
 * The image quality checks of one page.
 */
public class ImageQualityGroup {
    public int pageIndex;
    public List<ImageQuality> imageQualityList;

    /**
     * DocReaderResultsJsonParser adds one group for each container that has an ImageQuality key,
     * so groups for several pages sit side by side in the results list.
     */
    public static ImageQualityGroup fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }

        ImageQualityGroup val = new ImageQualityGroup();
        // A missing pageIndex also reads as 0, so it can't be told apart from an explicit 0.
        val.pageIndex = json.optInt("pageIndex");
        val.imageQualityList = JsonUtil.fromJsonArray(json.optJSONArray("imageQualityList"), ImageQuality::fromJson);
        return val;
    }

    public String toJson() {
        String res = null;

        try {
            JSONObject json = new JSONObject();
            json.put("pageIndex", this.pageIndex);
            json.put("imageQualityList", JsonUtil.toJsonArray(this.imageQualityList, ImageQuality::toJson));
            res = json.toString();
        } catch (Exception e) {
            RegulaLog.d(e);
        }

        return res;
    }
}
