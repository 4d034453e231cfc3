// STAND-IN for the native recognition core, which can't be had here; see the class comment.
package com.ralnevio.documentreader.api;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.util.Base64;
import android.util.Log;

import com.ralnevio.documentreader.api.enums.eRFID_ErrorCodes;
import com.ralnevio.documentreader.api.params.InitParam;
import com.ralnevio.documentreader.api.params.rfid.PKDCertificate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

/**
 * STAND-IN for the native recognition core and its binding, which can't be had here. It does no
 * recognition: everything it answers is computed from its input.
 * <ul>
 * <li>It refuses every licence.</li>
 * <li>It keeps one session. Each image or frame adds a document position covering the whole
 * image and the image itself as a graphic field, on the current page; every processing call
 * answers with the raw results of the whole session (the format is in
 * DocReaderResultsJsonParser).</li>
 * <li>It reads RFID only through UniversalDataTransceiver: it selects the eMRTD application.</li>
 * <li>The database counts as prepared when db.dat is in the application path.</li>
 * <li>It keeps PKD certificates and TCC params; the logs switch turns its own logging on.</li>
 * </ul>
 */
final class CoreWrapper {

    /**
     * The graphic field type the stand-in gives the whole input image.
     */
    static final int DOCUMENT_IMAGE_FIELD = 1;

    /**
     * SELECT by AID A0 00 00 02 47 10 01, the eMRTD application, with no response data.
     */
    private static final byte[] SELECT_EMRTD = {0x00, (byte) 0xA4, 0x04, 0x0C, 0x07,
            (byte) 0xA0, 0x00, 0x00, 0x02, 0x47, 0x10, 0x01};
    private static final String EMRTD_AID = "A0000002471001";

    private static CoreWrapper instance;

    private final UniversalDataTransceiver transceiver;
    private final List<JSONObject> containers = new ArrayList<>();
    private int page;
    private int rfidResult = eRFID_ErrorCodes.RFID_ERROR_NO_ERROR;
    final List<PKDCertificate> pkdCertificates = new ArrayList<>();
    JSONObject tccParams;
    boolean logsEnabled;

    private CoreWrapper(UniversalDataTransceiver transceiver) {
        this.transceiver = transceiver;
    }

    static CoreWrapper getInstance() {
        return instance;
    }

    /**
     * Creates the core once, with the transceiver it reaches the chip through.
     */
    static synchronized void initializeCoreWrapper() {
        if (instance == null) {
            UniversalDataTransceiver transceiver = new UniversalDataTransceiver();
            DocumentReader.Instance().universalDataTransceiver = transceiver;
            instance = new CoreWrapper(transceiver);
        }
    }

    void setEnableLogs(boolean enabled) {
        logsEnabled = enabled;
        log("logs " + enabled);
    }

    synchronized void AddPKDCertificates(List<PKDCertificate> certificates) {
        pkdCertificates.addAll(certificates);
        log("PKD certificates: " + pkdCertificates.size());
    }

    synchronized void ClearPKDCertificates() {
        pkdCertificates.clear();
        log("PKD certificates cleared");
    }

    /**
     * @return the init answer that InitializationResponse reads: always a refusal
     */
    String initialize(byte[] license, String params) throws JSONException {
        log("initialize with " + params);
        String reason = license == null || license.length == 0
                ? "No licence was given"
                : "The licence is refused: this core stand-in accepts no licence";
        return new JSONObject().put("status", false).put("message", reason).toString();
    }

    synchronized void startNewSession() {
        containers.clear();
        page = 0;
        rfidResult = eRFID_ErrorCodes.RFID_ERROR_NO_ERROR;
        log("new session");
    }

    synchronized void startNewPage() {
        page++;
        log("new page " + page);
    }

    /**
     * @param command 12104 for an image, 12101 for a video frame; both are processed alike
     * @param params  the JSON of CoreProcessParams; an image comes in its "List"
     * @param frame   the raw frame, described by the params' imageInputParam, or null
     */
    synchronized String process(int command, String params, byte[] frame) throws JSONException {
        long start = System.currentTimeMillis();
        log("process " + command);
        JSONObject json = new JSONObject(params);
        int width;
        int height;
        String image;
        if (frame == null) {
            image = json.getJSONArray("List").getJSONObject(0).getJSONObject("ImageData").getString("image");
            byte[] bytes = Base64.decode(image, Base64.DEFAULT);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
            if (options.outWidth <= 0 || options.outHeight <= 0) {
                throw new IllegalArgumentException("The image can't be decoded");
            }
            width = options.outWidth;
            height = options.outHeight;
        } else {
            JSONObject input = json.getJSONObject("imageInputParam");
            width = input.getInt("width");
            height = input.getInt("height");
            if (input.getInt("type") != ImageFormat.NV21) {
                throw new IllegalArgumentException("Only NV21 frames are read");
            }
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            nv21ToBitmap(frame, width, height).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
            image = Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP);
        }

        JSONObject position = new JSONObject()
                .put("width", width)
                .put("height", height)
                .put("leftTop", point(0, 0))
                .put("rightTop", point(width, 0))
                .put("leftBottom", point(0, height))
                .put("rightBottom", point(width, height));
        containers.add(new JSONObject().put("DocumentPosition", position));

        JSONObject field = new JSONObject()
                .put("fieldType", DOCUMENT_IMAGE_FIELD)
                .put("pageIndex", page)
                .put("value", image);
        containers.add(new JSONObject().put("GraphicResult", new JSONObject().put("fields", new JSONArray().put(field))));
        return rawResults(start);
    }

    /**
     * Selects the eMRTD application on the chip. 90 00 reads the chip (result 1, with session
     * data naming the application); no answer means the chip was lost; any other status word
     * fails the selection.
     *
     * @param notifications takes the data group being read (0 for the application) and the
     *                      percent done
     */
    synchronized String readRfid(BiConsumer<Integer, Integer> notifications) throws JSONException {
        long start = System.currentTimeMillis();
        log("read RFID");
        notifications.accept(0, 0);
        byte[] response = transceiver.sendApdu(SELECT_EMRTD);
        if (response == null) {
            rfidResult = eRFID_ErrorCodes.RFID_ERROR_CHIP_LOST;
        } else if (response.length >= 2 && response[response.length - 2] == (byte) 0x90 && response[response.length - 1] == 0x00) {
            rfidResult = eRFID_ErrorCodes.RFID_ERROR_NO_ERROR;
            JSONObject application = new JSONObject().put("ApplicationID", EMRTD_AID);
            JSONObject sessionData = new JSONObject().put("Applications", new JSONArray().put(application));
            containers.add(new JSONObject().put("RfidSessionData", sessionData));
            notifications.accept(0, 100);
        } else {
            rfidResult = eRFID_ErrorCodes.RFID_ERROR_APPLICATION_SELECTION_FAILED;
        }
        return rawResults(start);
    }

    /**
     * @return whether db.dat is in the application path; without it an update is needed
     */
    boolean prepareDatabase(InitParam initParam) {
        log("prepare database in " + initParam.getApplicationPath());
        return new File(initParam.getApplicationPath(), "db.dat").isFile();
    }

    /**
     * @return true when the params name a TCC service
     */
    synchronized boolean setTccParams(JSONObject params) {
        log("TCC params " + params);
        tccParams = params;
        return params.has("serviceUrlTA") || params.has("serviceUrlPA");
    }

    synchronized void deinit() {
        startNewSession();
        pkdCertificates.clear();
        tccParams = null;
        log("deinit");
    }

    private String rawResults(long start) throws JSONException {
        return new JSONObject()
                .put("ProcessingFinished", 1)
                .put("MorePagesAvailable", 0)
                .put("RfidResult", rfidResult)
                .put("elapsedTime", System.currentTimeMillis() - start)
                .put("ContainerList", new JSONObject().put("List", new JSONArray(containers)))
                .toString();
    }

    /**
     * NV21 holds the luma plane, then one V and U pair for each 2x2 block (BT.601).
     */
    private static Bitmap nv21ToBitmap(byte[] frame, int width, int height) {
        int[] colors = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int luma = frame[y * width + x] & 0xFF;
                int chroma = width * height + (y / 2) * width + (x & ~1);
                int v = (frame[chroma] & 0xFF) - 128;
                int u = (frame[chroma + 1] & 0xFF) - 128;
                colors[y * width + x] = Color.rgb(clamp(luma + 1.402 * v), clamp(luma - 0.344 * u - 0.714 * v), clamp(luma + 1.772 * u));
            }
        }
        return Bitmap.createBitmap(colors, width, height, Bitmap.Config.ARGB_8888);
    }

    private static int clamp(double value) {
        return (int) Math.max(0, Math.min(255, value));
    }

    private static JSONObject point(int x, int y) throws JSONException {
        return new JSONObject().put("x", x).put("y", y);
    }

    private void log(String message) {
        if (logsEnabled) {
            Log.d("CoreWrapper", message);
        }
    }
}
