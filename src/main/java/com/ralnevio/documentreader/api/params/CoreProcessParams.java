/*
 * Builds the JSON string for one processing request from image input settings, an optional image
 * string, online, service URL and database auto-update flags, the core process parameters and any
 * face metadata. Some values come from the DocumentReader singleton, others from the passed
 * Functionality. As a side effect, it also writes into processParam.
 */
package com.ralnevio.documentreader.api.params;

import com.ralnevio.common.utils.RegulaLog;
import com.ralnevio.documentreader.api.DocumentReader;
import com.ralnevio.documentreader.api.utils.JsonUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CoreProcessParams {
    public static String getCoreProcessParams(ImageInputParam imageInputParam, ProcessParam processParam,
                                              Functionality functionality, String image) {
        JSONObject processingParam = new JSONObject();
        if (imageInputParam != null) {
            JsonUtil.safePutKeyValue(processingParam, "imageInputParam", imageInputParam.toJson());
            JsonUtil.safePutKeyValue(processingParam, "cameraType", imageInputParam.cameraType);
            // Copied before processParam.getCoreJson() is called below, so the serialized process
            // parameters carry the camera input's UV torch setting.
            processParam.uvTorchEnabled = imageInputParam.uvTorchEnabled;
        }

        // Wraps the image as {"List":[{"ImageData":{"image":image}}]}. A null or empty string adds
        // no List key.
        if (image != null && !image.isEmpty()) {
            JSONArray imageInputData = new JSONArray();
            JSONObject imageDataJson = new JSONObject();
            JSONObject imageJson = new JSONObject();
            JsonUtil.safePutKeyValue(imageJson, "image", image);
            JsonUtil.safePutObjectValue(imageDataJson, "ImageData", imageJson);
            imageInputData.put(imageDataJson);
            JsonUtil.safePutObjectValue(processingParam, "List", imageInputData);
        }

        // Online mode and the service URL value come from the DocumentReader instance, while the
        // URL check and the auto-update flag use the passed functionality. Flags are stored as the
        // string "true", not as a JSON boolean.
        if (DocumentReader.Instance().functionality().isOnlineMode())
            JsonUtil.safePutKeyValue(processingParam, "online", "true");

        if (functionality.getServiceURL() != null && !functionality.getServiceURL().isEmpty())
            JsonUtil.safePutKeyValue(processingParam, "serviceURL", DocumentReader.Instance().functionality().getServiceURL());

        if (functionality.isDatabaseAutoupdate())
            JsonUtil.safePutKeyValue(processingParam, "dbAutoUpdate", String.valueOf(true));

        // processParam must be non-null, because it is read here on every call.
        JsonUtil.safePutKeyValue(processingParam, "processParam", processParam.getCoreJson());

        // A null or empty array adds no faceMetadata key. Otherwise, each entry is serialized in
        // array order.
        if (processParam.faceMetaData != null && processParam.faceMetaData.length > 0) {
            JSONArray faceMetaData = new JSONArray();
            for (FaceMetaData metaData : processParam.faceMetaData) {
                faceMetaData.put(metaData.toJsonObject());
            }
            try {
                processingParam.put("faceMetadata", faceMetaData);
            } catch (JSONException e) {
                RegulaLog.e(e);
            }
        }

        return processingParam.toString();
    }
}
