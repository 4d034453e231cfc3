/*
 * Builds a raw results string by hand, in the container layout the core answers with. It checks
 * how DocumentReaderResults reads, merges, looks up, names, serialises, clones and clears those
 * results. Each helper makes one container or part: text makes a TextResult with one field,
 * graphic makes a GraphicResult holding a red PNG of the given width and height 2, and value makes
 * a value whose originalValue is its lower-cased text. Every lookup test reads the same results
 * built in setUp, so the counts and widths asserted come from that list.
 */
package com.ralnevio.documentreader.api.results;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
public class DocumentReaderResultsTest {
    private DocumentReaderResults results;

    private static JSONObject value(int sourceType, String value) throws Exception {
        // Lower-casing originalValue lets a test tell which of the two strings a lookup returned.
        return new JSONObject().put("sourceType", sourceType).put("value", value).put("originalValue", value.toLowerCase());
    }

    private static JSONObject text(int fieldType, int lcid, JSONObject... values) throws Exception {
        JSONObject field = new JSONObject().put("fieldType", fieldType).put("lcid", lcid).put("status", 1).put("values", new JSONArray(values));
        return new JSONObject().put("TextResult", new JSONObject().put("fields", new JSONArray().put(field)));
    }

    private static JSONObject graphic(int pageIndex, int light, int width) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, 2, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        // Field type 201 and source type 4 are the same for every graphic, so tests tell the
        // graphics apart by page, light and width.
        JSONObject field = new JSONObject().put("fieldType", 201).put("sourceType", 4).put("pageIndex", pageIndex)
                .put("light", light).put("value", Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP));
        return new JSONObject().put("GraphicResult", new JSONObject().put("fields", new JSONArray().put(field)));
    }

    private static JSONObject quality(int type, int result, int featureType) throws Exception {
        return new JSONObject().put("type", type).put("result", result).put("featureType", featureType);
    }

    @Before
    public void setUp() throws Exception {
        // Two text containers of field type 1, with lcid 7 and 0, and two graphics: one on page 1
        // with light 6 and width 3, one on page 0 with light 128 and width 5. The ImageQuality
        // container is for page 0.
        JSONArray containers = new JSONArray()
                .put(text(1, 7, value(18, "XXX")))
                .put(text(1, 0, value(17, "UTO"), value(3, "D<<")))
                .put(graphic(1, 6, 3))
                .put(graphic(0, 128, 5))
                .put(new JSONObject().put("DocumentPosition", new JSONObject().put("width", 40).put("height", 30)))
                .put(new JSONObject().put("ImageQuality", new JSONObject().put("pageIndex", 0)
                        .put("imageQualityList", new JSONArray().put(quality(1, 1, 5)).put(quality(1, 0, 6)).put(quality(2, 1, 5)))))
                .put(new JSONObject().put("DocumentType", new JSONObject().put("type", 2)))
                .put(new JSONObject().put("ResultStatus", new JSONObject().put("overallStatus", 1)))
                .put(new JSONObject().put("RfidSessionData", new JSONObject().put("Applications", new JSONArray()
                        .put(new JSONObject().put("ApplicationID", "A0000002471001")
                                .put("Files", new JSONArray().put(new JSONObject().put("Notifications", new JSONArray().put(5))))))));
        // There is no MorePagesAvailable key, so that count is read as -1.
        JSONObject raw = new JSONObject().put("ProcessingFinished", 1).put("RfidResult", 3).put("elapsedTime", 12)
                .put("ContainerList", new JSONObject().put("List", containers));
        results = DocumentReaderResults.fromRawResults(raw.toString());
    }

    @Test
    public void rawResultsAddUpAcrossContainers() {
        assertEquals(1, results.processingFinishedStatus);
        assertEquals(3, results.rfidResult);
        assertEquals(12, results.elapsedTime);
        assertEquals(-1, results.morePagesAvailable);
        // The fields of both text containers are merged into one list, and the two graphics
        // likewise.
        assertEquals(2, results.textResult.fields.size());
        assertEquals(2, results.graphicResult.fields.size());
        assertEquals(40, results.documentPosition.get(0).width);
        assertEquals(2, results.documentType.get(0).type);
        assertEquals(1, results.getOverallResult());
        assertEquals(1, results.rfidSessionData.applications.get(0).files.size());
        assertNotNull(results.rawResult);
    }

    @Test
    public void unreadableRawResultsGiveEmptyResults() {
        // Input that is not JSON yields an object with nothing set rather than an exception; with
        // no status container the overall result is 2.
        DocumentReaderResults empty = DocumentReaderResults.fromRawResults("{not json");
        assertNull(empty.textResult);
        assertNull(empty.rawResult);
        assertEquals(2, empty.getOverallResult());
    }

    @Test
    public void textLookupsFollowLcidAndSourceRules() {
        // lcid 0 is preferred and source 3 comes first.
        assertEquals("D<<", results.getTextFieldValueByType(1));
        // The last argument true asks for originalValue, the lower-cased copy.
        assertEquals("d<<", results.getTextFieldValueByType(1, -1, -1, true));
        assertEquals("XXX", results.getTextFieldValueByType(1, 7));
        // No field has lcid 9.
        assertNull(results.getTextFieldValueByType(1, 9));
        // Naming source 17 overrides the default preference for source 3.
        assertEquals("UTO", results.getTextFieldValueByTypeAndSource(1, 17));
        assertEquals(1, results.getTextFieldStatusByType(1));
        // Field type 5 has no field, so the status falls back to 2.
        assertEquals(2, results.getTextFieldStatusByType(5));
    }

    @Test
    public void valuePrefersSourcesInTheirOrder() throws Exception {
        DocumentReaderTextField field = DocumentReaderTextField.fromJson(new JSONObject()
                .put("values", new JSONArray().put(value(17, "a")).put(value(18, "b")).put(value(102, "c")).put(value(18, "d"))));
        // Of sources 17, 18, 102 and 18, source 102 wins over the others; adding a value from
        // source 3 then wins over 102.
        assertEquals("c", field.value().value);
        field.values.add(DocumentReaderValue.fromJson(value(3, "e")));
        assertEquals("e", field.value().value);
    }

    @Test
    public void graphicLookupsFilterByPageAndLightAndDecode() {
        // With no filter, the first graphic field, on page 1 with width 3, is returned.
        assertEquals(3, results.getGraphicFieldImageByType(201).getWidth());
        assertEquals(5, results.getGraphicFieldImageByType(201, 4, 0).getWidth());
        // Page -1 matches any page, so light 128 alone picks the width 5 image.
        assertEquals(5, results.getGraphicFieldImageByType(201, 4, -1, 128).getWidth());
        assertEquals(Color.RED, results.getGraphicFieldImageByType(201).getPixel(1, 1));
        // No graphic comes from source 9.
        assertNull(results.getGraphicFieldByType(201, 9));
        assertNull(results.getGraphicFieldImageByType(202));
    }

    @Test
    public void qualityLookupsFollowTheirRules() {
        // Type 1 has results 1 and 0, and the answer for the type as a whole is 0.
        assertEquals(0, results.getQualityResult(1));
        // Feature 5 narrows type 1 to the one entry with result 1.
        assertEquals(1, results.getQualityResult(1, 5));
        assertEquals(1, results.getQualityResult(2));
        // Type 3 has no entry and reads 2.
        assertEquals(2, results.getQualityResult(3));
        // Page 1 has no quality container, so this also reads 2.
        assertEquals(2, results.getQualityResult(1, 5, 1));
    }

    @Test
    public void namesComeFromTheResources() {
        Context context = RuntimeEnvironment.getApplication();
        DocumentReaderTextField field = results.getTextFieldByType(1);
        // getTextFieldByType(1) gives the lcid 0 field, whose language name is Latin.
        assertEquals("Issuing state code", field.getFieldName(context));
        assertEquals("Latin", field.getLcidName(context));
        field.fieldType = 999;
        field.lcid = 999;
        // Codes with no name in the resources fall back to Unknown.
        assertEquals("Unknown", field.getFieldName(context));
        assertEquals("Unknown", field.getLcidName(context));
    }

    @Test
    public void jsonRoundTripKeepsTheResults() throws Exception {
        // toJson and fromJson are chained, so every lookup below runs on the copy alone.
        DocumentReaderResults copy = DocumentReaderResults.fromJson(results.toJson());
        assertEquals("D<<", copy.getTextFieldValueByType(1));
        assertEquals(5, copy.getGraphicFieldImageByType(201, 4, 0).getWidth());
        assertEquals(0, copy.getQualityResult(1));
        assertEquals(30, copy.documentPosition.get(0).height);
        assertEquals(2, copy.documentType.get(0).type);
        assertEquals(1, copy.getOverallResult());
        assertEquals(3, copy.rfidResult);
        // What no line reads is written back unchanged.
        JSONObject application = new JSONObject(copy.rfidSessionData.toJson()).getJSONArray("Applications").getJSONObject(0);
        assertEquals("A0000002471001", application.getString("ApplicationID"));
        assertEquals(5, application.getJSONArray("Files").getJSONObject(0).getJSONArray("Notifications").getInt(0));
    }

    @Test
    public void clearEmptiesTheListsOfTheResultsAndItsClone() {
        // Clearing the original leaves the clone's lists empty, so the two share those lists,
        // while the clone's int status keeps 1.
        DocumentReaderResults clone = (DocumentReaderResults) results.clone();
        results.clear();
        assertTrue(clone.textResult.fields.isEmpty());
        assertTrue(clone.graphicResult.fields.isEmpty());
        assertTrue(clone.documentPosition.isEmpty());
        assertTrue(clone.imageQuality.isEmpty());
        assertTrue(clone.documentType.isEmpty());
        assertTrue(clone.rfidSessionData.applications.isEmpty());
        assertEquals(1, clone.processingFinishedStatus);
    }
}
