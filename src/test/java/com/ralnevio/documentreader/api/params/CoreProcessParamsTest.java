/*
 * Checks the JSON that CoreProcessParams.getCoreProcessParams builds from an image input, the
 * process params, the functionality settings and a Base64 image. The first test sets every source
 * and reads each key back. The second leaves them null or empty and checks that the matching keys
 * are omitted rather than written empty.
 */
package com.ralnevio.documentreader.api.params;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;

import com.ralnevio.documentreader.api.DocumentReader;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CoreProcessParamsTest {
    private Functionality functionality;
    private ProcessParam processParam;

    @Before
    public void setUp() {
        // The reader is a shared instance, so its configuration is reset before each test to drop
        // anything an earlier test set.
        DocumentReader.Instance().resetConfiguration();
        functionality = DocumentReader.Instance().functionality();
        processParam = DocumentReader.Instance().processParams();
    }

    @Test
    public void coreParamsHoldEverythingThatIsSet() throws Exception {
        // Width 640, height 480 and type 254; height and type are read back from imageInputParam
        // below.
        ImageInputParam input = new ImageInputParam(640, 480, 254);
        input.cameraType = 1;
        input.uvTorchEnabled = true;
        functionality.setOnlineMode(true);
        functionality.setServiceURL("http://service");
        functionality.setDatabaseAutoupdate(true);
        processParam.setManualCrop(true);
        processParam.faceMetaData = new FaceMetaData[]{new FaceMetaData(7, new Rect(1, 2, 3, 4))};

        // The image string lands as the first item of List, under ImageData.
        JSONObject json = new JSONObject(CoreProcessParams.getCoreProcessParams(input, processParam, functionality, "aW1hZ2U="));

        assertEquals(480, json.getJSONObject("imageInputParam").getInt("height"));
        assertEquals(254, json.getJSONObject("imageInputParam").getInt("type"));
        assertEquals(1, json.getInt("cameraType"));
        assertEquals("aW1hZ2U=", json.getJSONArray("List").getJSONObject(0).getJSONObject("ImageData").getString("image"));
        assertEquals("true", json.getString("online"));
        assertEquals("http://service", json.getString("serviceURL"));
        assertEquals("true", json.getString("dbAutoUpdate"));
        // The torch flag is copied from the input before the processParam JSON is made.
        assertTrue(json.getJSONObject("processParam").getBoolean("uvTorchEnabled"));
        assertTrue(json.getJSONObject("processParam").getBoolean("manualCrop"));
        JSONObject face = json.getJSONArray("faceMetadata").getJSONObject(0);
        assertEquals(7, face.getInt("ID"));
        // The rect keeps its right edge, 3, from Rect(1, 2, 3, 4).
        assertEquals(3, face.getJSONObject("rect").getInt("right"));
    }

    @Test
    public void unsetOrEmptyPartsAreLeftOut() throws Exception {
        functionality.setServiceURL("");
        processParam.faceMetaData = new FaceMetaData[0];

        // A null input, an empty image string and an empty service URL are each treated as not
        // set.
        JSONObject json = new JSONObject(CoreProcessParams.getCoreProcessParams(null, processParam, functionality, ""));

        for (String key : new String[]{"imageInputParam", "cameraType", "List", "online", "serviceURL", "dbAutoUpdate", "faceMetadata"}) {
            assertFalse(key, json.has(key));
        }
        // The processParam object is still written, but without an input there is no torch flag to
        // copy into it.
        assertFalse(json.getJSONObject("processParam").has("uvTorchEnabled"));
        assertFalse(json.getJSONObject("processParam").has("timeoutRfid"));
    }
}
