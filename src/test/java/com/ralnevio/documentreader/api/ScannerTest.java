/*
 * Drives the scanner and the image recogniser through their screens under Robolectric and checks
 * what reaches a Recorder client. showScanner starts two activities in order, the camera
 * permission screen and then the capture screen. Each test takes them from the application's queue
 * of started intents with startNext. The core answers each image or frame with a document position
 * covering the whole input, so the asserted widths and heights are those of the input. setUp
 * registers one back camera, and tearDown stops the scanner after each test.
 */
package com.ralnevio.documentreader.api;

import static com.ralnevio.documentreader.api.ReaderTestSupport.bitmap;
import static com.ralnevio.documentreader.api.ReaderTestSupport.context;
import static com.ralnevio.documentreader.api.ReaderTestSupport.initializeBehindLicence;
import static com.ralnevio.documentreader.api.ReaderTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.ralnevio.common.CameraPermissionsActivity;
import com.ralnevio.documentreader.api.ReaderTestSupport.Recorder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class ScannerTest {
    /**
     * The shared reader; tearDown stops its scanner so a screen opened by one test does not stay
     * open into the next.
     */
    private final DocumentReader reader = DocumentReader.Instance();

    @Before
    public void setUp() throws Exception {
        initializeBehindLicence();
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Camera id 0, facing back, is the one camera the capture screen can open; the failure
        // test removes it again.
        ShadowCamera.addCameraInfo(0, back);
    }

    @After
    public void tearDown() {
        reader.stopScanner(context());
    }

    /**
     * Fails with a null pointer if nothing was started, and with an assertion if the next activity
     * is of another class; setup then runs the built activity through create, start and resume.
     */
    private static <T extends Activity> ActivityController<T> startNext(Class<T> type) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    private ActivityController<CaptureActivity3> showScanner(Recorder client) {
        // Granted before showScanner so the permission screen passes straight on to the capture
        // screen, which is why two startNext calls follow.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        reader.showScanner(context(), client);
        startNext(CameraPermissionsActivity.class);
        return startNext(CaptureActivity3.class);
    }

    @Test
    public void showScannerRecognizesAPreviewFrame() {
        Recorder client = new Recorder();
        ActivityController<CaptureActivity3> capture = showScanner(client);
        Camera.Size size = capture.get().camera.getParameters().getPreviewSize();
        // The buffer has the NV21 size, a full luma plane plus chroma at half that size: a 4 by 2
        // preview would take 8 + 4 = 12 bytes. The core rejects frames whose type is not NV21.
        shadowOf(capture.get().camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
        client.waitForAction(1);
        assertEquals(size.width, client.results.documentPosition.get(0).width);
        assertEquals(size.height, client.results.documentPosition.get(0).height);
        assertTrue(capture.get().isFinishing());
    }

    @Test
    public void backOrStopScannerCloseTheScanner() {
        Recorder client = new Recorder();
        ActivityController<CaptureActivity3> first = showScanner(client);
        // Asserted with no wait, so the back press must reach the client before onBackPressed
        // returns.
        first.get().onBackPressed();
        assertEquals(2, client.last());

        ActivityController<CaptureActivity3> second = showScanner(new Recorder());
        reader.stopScanner(context());
        // Polled rather than asserted, since the capture screen may finish after stopScanner
        // returns.
        waitFor(() -> second.get().isFinishing());
    }

    @Test
    public void withoutPermissionOrCameraTheScannerFails() {
        Recorder client = new Recorder();
        reader.showScanner(context(), client);
        CameraPermissionsActivity permissions = startNext(CameraPermissionsActivity.class).get();
        // The permission was never granted in this test, so denying it still lets the capture
        // screen start, and that screen fails the client.
        permissions.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        ActivityController<CaptureActivity3> capture = startNext(CaptureActivity3.class);
        assertEquals(3, client.last());
        assertTrue(client.error.getMessage().contains("permission"));
        assertTrue(capture.get().isFinishing());

        // Removes the camera added in setUp; showScanner grants the permission this time, so only
        // the missing camera can fail the scanner.
        ShadowCamera.clearCameraInfo();
        Recorder noCamera = new Recorder();
        showScanner(noCamera);
        assertEquals("Camera is not available", noCamera.error.getMessage());
    }

    /**
     * Down time and event time are both the current uptime and the meta state is 0; each call
     * sends one single-pointer event at view coordinates x, y.
     */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void manualCropRecognizesTheChosenPart() {
        reader.processParams().setManualCrop(true);
        Recorder client = new Recorder();
        reader.recognizeImage(context(), bitmap(40, 30), client);
        // peekNextStartedActivity leaves the intent queued, so startNext can still take it once
        // the wait ends.
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        ActivityController<CropImageActivity> crop = startNext(CropImageActivity.class);
        View image = crop.get().findViewById(R.id.cropIv);
        // Drags the left top corner to the middle of the top edge: the image is stretched over
        // the view.
        touch(image, MotionEvent.ACTION_DOWN, 1, 1);
        // y 0 is the top edge, and half the view width is its middle.
        touch(image, MotionEvent.ACTION_MOVE, image.getWidth() / 2f, 0);
        touch(image, MotionEvent.ACTION_UP, image.getWidth() / 2f, 0);
        crop.get().findViewById(R.id.doneBtn).performClick();
        client.waitForAction(1);
        // The mean of the edges: (20 + 40) / 2 wide, (36 + 30) / 2 high.
        assertEquals(30, client.results.documentPosition.get(0).width);
        assertEquals(33, client.results.documentPosition.get(0).height);
        assertTrue(crop.get().isFinishing());
    }

    @Test
    public void withoutManualCropTheResultComesStraightBack() {
        Recorder client = new Recorder();
        reader.recognizeImage(context(), bitmap(40, 30), client);
        client.waitForAction(1);
        // Without cropping, the position covers the whole 40 by 30 bitmap.
        assertEquals(40, client.results.documentPosition.get(0).width);
        // Null means no crop screen or any other activity was started.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
