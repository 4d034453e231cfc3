/*
 * Tests DocumentReader under Robolectric: initialization with its refusals and input checks;
 * recognition of bitmaps, encoded bytes, several pages and video frames; the rule of one
 * recognition at a time; new pages and new sessions; settings handed to CoreWrapper; and
 * availability flags read from the licence answer. Each test starts from a deinitialized reader,
 * and most get past the licence through ReaderTestSupport.initializeBehindLicence. A recognition
 * is awaited as action 1 (done) or action 3 (failed) on a Recorder. The reader is the shared
 * singleton, so state such as documentReaderResults carries over between steps of a test.
 */
package com.ralnevio.documentreader.api;

import static com.ralnevio.documentreader.api.ReaderTestSupport.bitmap;
import static com.ralnevio.documentreader.api.ReaderTestSupport.context;
import static com.ralnevio.documentreader.api.ReaderTestSupport.initializeBehindLicence;
import static com.ralnevio.documentreader.api.ReaderTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.ralnevio.common.utils.RegulaLog;
import com.ralnevio.documentreader.api.ReaderTestSupport.Recorder;
import com.ralnevio.documentreader.api.completions.IDocumentReaderInitCompletion;
import com.ralnevio.documentreader.api.errors.DocumentReaderException;
import com.ralnevio.documentreader.api.params.DocReaderConfig;
import com.ralnevio.documentreader.api.params.ImageInputData;
import com.ralnevio.documentreader.api.params.ImageInputParam;
import com.ralnevio.documentreader.api.params.rfid.PKDCertificate;
import com.ralnevio.documentreader.api.params.rfid.TccParams;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DocumentReaderTest {
    private final DocumentReader reader = DocumentReader.Instance();

    /**
     * Keeps every completion in order, so a test that calls initializeReader several times can
     * check each report.
     */
    private static class InitRecorder implements IDocumentReaderInitCompletion {
        final List<Boolean> statuses = new ArrayList<>();
        final List<DocumentReaderException> errors = new ArrayList<>();

        @Override
        public void onInitCompleted(boolean success, DocumentReaderException error) {
            statuses.add(success);
            errors.add(error);
        }
    }

    /**
     * The quality of 90 affects only JPEG; PNG is lossless and ignores it, so both formats decode
     * back to the same size.
     */
    private static byte[] encode(Bitmap bitmap, Bitmap.CompressFormat format) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(format, 90, out);
        return out.toByteArray();
    }

    @Test
    public void initializationIsRefusedWithTheCoresReason() {
        reader.deinitializeReader();
        InitRecorder init = new InitRecorder();
        // A three-byte licence that the core refuses. The reason comes back in the error's
        // message, and the reader stays not ready.
        reader.initializeReader(context(), new DocReaderConfig(new byte[]{1, 2, 3}), init);
        waitFor(() -> !init.statuses.isEmpty());
        assertFalse(init.statuses.get(0));
        assertTrue(init.errors.get(0).getMessage().contains("refused"));
        assertFalse(reader.isReady());
        assertEquals("Not initialized", reader.getStatus());
    }

    @Test
    public void initializationReportsMissingInput() {
        reader.deinitializeReader();
        InitRecorder init = new InitRecorder();
        // Three kinds of missing input: a null context, a null config and a config with a null
        // licence. Each is reported with code 2, and the third names the licence.
        reader.initializeReader(null, new DocReaderConfig(new byte[]{1}), init);
        reader.initializeReader(context(), (DocReaderConfig) null, init);
        reader.initializeReader(context(), new DocReaderConfig(null), init);
        waitFor(() -> init.errors.size() == 3);
        for (DocumentReaderException error : init.errors) {
            assertEquals(2, error.getErrorCode());
        }
        assertEquals("License passed is null", init.errors.get(2).getMessage());
    }

    @Test
    public void repeatedInitializationReportsTrueWithAnError() throws Exception {
        initializeBehindLicence();
        assertTrue(reader.isReady());
        assertEquals("Ready", reader.getStatus());
        InitRecorder init = new InitRecorder();
        // A second initialization of a ready reader reports success and also an error with code 1.
        // It is checked without waiting, so this report comes before the call returns.
        reader.initializeReader(context(), new DocReaderConfig(new byte[]{1}), init);
        assertTrue(init.statuses.get(0));
        assertEquals(1, init.errors.get(0).getErrorCode());
        reader.deinitializeReader();
        assertFalse(reader.isReady());
    }

    @Test
    public void recognizeImageGivesThePositionAndTheImage() throws Exception {
        initializeBehindLicence();
        Recorder recorder = new Recorder();
        reader.recognizeImage(bitmap(40, 30), recorder);
        recorder.waitForAction(1);
        // The first document position has the size of the 40 × 30 input bitmap.
        assertEquals(40, recorder.results.documentPosition.get(0).width);
        assertEquals(30, recorder.results.documentPosition.get(0).height);
        Bitmap image = recorder.results.getGraphicFieldImageByType(CoreWrapper.DOCUMENT_IMAGE_FIELD);
        // The helper bitmap is filled with blue, so the document image field is the input image
        // itself.
        assertEquals(Color.BLUE, image.getPixel(5, 5));
        // The completion's results are the same object the reader keeps as documentReaderResults,
        // not a copy.
        assertTrue(recorder.results == reader.documentReaderResults);
    }

    @Test
    public void recognizeImageReadsPngAndJpegBytes() throws Exception {
        initializeBehindLicence();
        for (Bitmap.CompressFormat format : new Bitmap.CompressFormat[]{Bitmap.CompressFormat.PNG, Bitmap.CompressFormat.JPEG}) {
            Recorder recorder = new Recorder();
            // Each format is encoded from a 24 × 12 bitmap, and the decoded image keeps both
            // dimensions.
            reader.recognizeImage(encode(bitmap(24, 12), format), recorder);
            recorder.waitForAction(1);
            assertEquals(24, recorder.results.documentPosition.get(0).width);
            assertEquals(12, recorder.results.getGraphicFieldImageByType(CoreWrapper.DOCUMENT_IMAGE_FIELD).getHeight());
        }
    }

    @Test
    public void undecodableBytesGiveAnError() throws Exception {
        initializeBehindLicence();
        Recorder recorder = new Recorder();
        // These three bytes are neither PNG nor JPEG, so the reader reports action 3 with an error
        // instead of results.
        reader.recognizeImage(new byte[]{1, 2, 3}, recorder);
        recorder.waitForAction(3);
        assertNotNull(recorder.error);
    }

    @Test
    public void recognizeImagesMakesOnePageAnImage() throws Exception {
        initializeBehindLicence();
        Recorder bitmaps = new Recorder();
        // Two bitmaps give two pages. Index 1 of documentPosition is the 20-pixel-wide second
        // bitmap, and the last argument of getGraphicFieldImageByType selects page 1.
        reader.recognizeImages(new Bitmap[]{bitmap(10, 10), bitmap(20, 10)}, bitmaps);
        bitmaps.waitForAction(1);
        assertEquals(20, bitmaps.results.documentPosition.get(1).width);
        assertEquals(20, bitmaps.results.getGraphicFieldImageByType(CoreWrapper.DOCUMENT_IMAGE_FIELD, -1, 1).getWidth());

        Recorder inputs = new Recorder();
        // The ImageInputData overload behaves the same way: two inputs give two positions, and
        // page 0 is the 8-pixel-wide image.
        reader.recognizeImages(new ImageInputData[]{new ImageInputData(bitmap(8, 6), new ImageInputParam(8, 6, 254)),
                new ImageInputData(bitmap(4, 6), new ImageInputParam(4, 6, 254))}, inputs);
        inputs.waitForAction(1);
        assertEquals(2, inputs.results.documentPosition.size());
        assertEquals(8, inputs.results.getGraphicFieldImageByType(CoreWrapper.DOCUMENT_IMAGE_FIELD, -1, 0).getWidth());
    }

    @Test
    public void recognizeVideoFrameTakesItsSizeFromTheParams() throws Exception {
        initializeBehindLicence();
        Recorder recorder = new Recorder();
        // The buffer holds 16 × 8 × 3 / 2 = 192 bytes. The frame's size comes only from
        // ImageInputParam, which the position and the image then match.
        reader.recognizeVideoFrame(new byte[16 * 8 * 3 / 2], new ImageInputParam(16, 8, 17), recorder);
        recorder.waitForAction(1);
        assertEquals(16, recorder.results.documentPosition.get(0).width);
        assertEquals(8, recorder.results.getGraphicFieldImageByType(CoreWrapper.DOCUMENT_IMAGE_FIELD).getHeight());
    }

    @Test
    public void recognitionWhileAnotherRunsIsRefused() throws Exception {
        initializeBehindLicence();
        Recorder first = new Recorder();
        Recorder second = new Recorder();
        reader.recognizeImage(bitmap(10, 10), first);
        // Issued while the first recognition is still running. The second recorder gets exactly
        // one action, 3, before this call returns.
        reader.recognizeImage(bitmap(10, 10), second);
        assertEquals(Collections.singletonList(3), second.actions);
        // Lets the first recognition finish, so it does not overlap the next test.
        first.waitForAction(1);
    }

    @Test
    public void inputChecksReportTheirCodes() throws Exception {
        Recorder recorder = new Recorder();
        reader.deinitializeReader();
        // A deinitialized reader refuses with code 1. After initialization, a null bitmap is
        // refused with code 2 and action 3. The recorder is reused, so each assertion reads the
        // latest error.
        reader.recognizeImage(bitmap(4, 4), recorder);
        assertEquals(1, recorder.error.getErrorCode());
        initializeBehindLicence();
        reader.recognizeImage((Bitmap) null, recorder);
        assertEquals(2, recorder.error.getErrorCode());
        assertEquals(3, recorder.last());
    }

    @Test
    public void aNewPageKeepsTheFirstPagesParts() throws Exception {
        initializeBehindLicence();
        Recorder first = new Recorder();
        reader.recognizeImage(context(), encode(bitmap(10, 10), Bitmap.CompressFormat.PNG), first);
        first.waitForAction(1);
        // Called between the two recognitions, so the second page is added to the results instead
        // of replacing the first: page 0 keeps width 10 and page 1 has width 30.
        reader.startNewPage();
        Recorder second = new Recorder();
        reader.recognizeImage(context(), encode(bitmap(30, 10), Bitmap.CompressFormat.PNG), second);
        second.waitForAction(1);
        assertEquals(2, second.results.documentPosition.size());
        assertEquals(10, second.results.getGraphicFieldImageByType(CoreWrapper.DOCUMENT_IMAGE_FIELD, -1, 0).getWidth());
        assertEquals(30, second.results.getGraphicFieldImageByType(CoreWrapper.DOCUMENT_IMAGE_FIELD, -1, 1).getWidth());
    }

    @Test
    public void aNewSessionEmptiesTheResultsAndRenewsItsId() throws Exception {
        initializeBehindLicence();
        Recorder recorder = new Recorder();
        reader.recognizeImage(bitmap(10, 10), recorder);
        recorder.waitForAction(1);
        String firstId = reader.getVideoCaptureSessionId();
        // Video recording is switched on before startNewSession, so the new session has an id to
        // compare.
        reader.functionality().setDoRecordProcessingVideo(true);
        reader.startNewSession();
        // recorder.results is the reader's own results object, so it being empty shows that
        // startNewSession cleared it in place.
        assertTrue(recorder.results.documentPosition.isEmpty());
        assertNotEquals(firstId, reader.getVideoCaptureSessionId());
        // The new session id is both the reader's current id and the id carried by the results.
        assertEquals(reader.getVideoCaptureSessionId(), reader.documentReaderResults.videoCaptureSessionId);
    }

    @Test
    public void coreSettingsReachTheCore() throws Exception {
        initializeBehindLicence();
        CoreWrapper core = CoreWrapper.getInstance();
        // Certificates reach the core's list, and clearPKDCertificates empties it.
        reader.addPKDCertificates(Collections.singletonList(new PKDCertificate(new byte[]{1}, 0)));
        assertEquals(1, core.pkdCertificates.size());
        reader.clearPKDCertificates();
        assertTrue(core.pkdCertificates.isEmpty());

        // true turns on both the core's logs and RegulaLog, and null turns the core's logs off.
        reader.setEnableCoreLogs(true);
        assertTrue(core.logsEnabled);
        assertTrue(RegulaLog.isEnableLog);
        reader.setEnableCoreLogs(null);
        assertFalse(core.logsEnabled);

        TccParams params = new TccParams();
        params.setServiceUrlTA("http://127.0.0.1/ta");
        boolean[] accepted = new boolean[2];
        // The first call is accepted asynchronously. The second arrives while the first is running
        // and is refused as "Already in process", and a null params object is refused on its own.
        reader.setTccParams(params, (success, error) -> accepted[0] = success);
        DocumentReaderException[] errors = new DocumentReaderException[2];
        // The core is busy with the first call.
        reader.setTccParams(params, (success, error) -> errors[0] = error);
        reader.setTccParams(null, (success, error) -> errors[1] = error);
        waitFor(() -> accepted[0]);
        // The accepted service URL is stored in the core's parameters under serviceUrlTA.
        assertEquals("http://127.0.0.1/ta", core.tccParams.getString("serviceUrlTA"));
        assertEquals("Already in process", errors[0].getMessage());
        assertEquals("Input params cannot be null", errors[1].getMessage());
        // An empty TccParams is accepted as input but then reported as not accepted.
        reader.setTccParams(new TccParams(), (success, error) -> errors[0] = error);
        waitFor(() -> errors[0].getMessage().contains("not accepted"));
    }

    @Test
    public void availabilityFollowsTheAnswer() throws Exception {
        // In this answer, both RFID flags are true and uvTorch is false. RFID is usable, and so is
        // the authenticator.
        initializeBehindLicence("{\"status\":true,\"rfidAvailable\":true,\"license\":{\"rfidAvailable\":true},\"scenarios\":[{\"uvTorch\":false}]}");
        assertTrue(reader.isRFIDAvailableForUse());
        assertTrue(reader.isAuthenticatorAvailableForUse());
        // The licence's rfidAvailable set to false makes RFID unusable even with the top-level
        // flag true. With uvTorch true, the authenticator is still available.
        initializeBehindLicence("{\"status\":true,\"rfidAvailable\":true,\"license\":{\"rfidAvailable\":false},\"scenarios\":[{\"uvTorch\":true}]}");
        assertFalse(reader.isRFIDAvailableForUse());
        assertTrue(reader.isAuthenticatorAvailableForUse());
        // With no RFID flags and uvTorch false, the authenticator is not available.
        initializeBehindLicence("{\"status\":true,\"scenarios\":[{\"uvTorch\":false}]}");
        assertFalse(reader.isAuthenticatorAvailableForUse());
        reader.deinitializeReader();
        // Deinitializing empties the scenarios taken from the answer.
        assertTrue(reader.availableScenarios.isEmpty());
    }
}
