package com.ralnevio.documentreader.api;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.ralnevio.common.utils.RegulaLog;
import com.ralnevio.documentreader.api.errors.DocumentReaderException;
import com.ralnevio.documentreader.api.params.ImageInputParam;

import java.io.IOException;

/**
 * The camera scanner. It shows the preview of the camera given in "cameraID" (-1 for the first
 * back camera) and sends each frame to the frame recognition, one at a time. It ends with action
 * 1 and the results when processing finished, 2 on back or close, and 3 without a camera or its
 * permission; on "finishActivity" it finishes without telling anyone.
 */
public class CaptureActivity3 extends Activity implements SurfaceHolder.Callback {

    Camera camera;

    /**
     * Frames that arrive while one is recognized are dropped.
     */
    private boolean isFrameInProcess;

    private final FinishActivityReceiver finishReceiver = new FinishActivityReceiver(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reg_activity_capture);
        finishReceiver.register();
        findViewById(R.id.closeBtn).setOnClickListener(v -> DocumentReader.Instance().notifyClientAndFinishActivity(this, 2, null));

        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            finishWithError("Camera permission is not granted");
            return;
        }
        camera = openCamera(getIntent().getIntExtra("cameraID", -1));
        if (camera == null) {
            finishWithError("Camera is not available");
            return;
        }
        camera.setPreviewCallback(this::onPreviewFrame);
        ((SurfaceView) findViewById(R.id.previewSv)).getHolder().addCallback(this);
    }

    private static Camera openCamera(int cameraId) {
        try {
            if (cameraId != -1) {
                return Camera.open(cameraId);
            }
            Camera.CameraInfo info = new Camera.CameraInfo();
            for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    return Camera.open(i);
                }
            }
        } catch (RuntimeException e) {
            RegulaLog.d(e);
        }
        return null;
    }

    private void onPreviewFrame(byte[] data, Camera camera) {
        if (isFrameInProcess || isFinishing()) {
            return;
        }
        isFrameInProcess = true;
        Camera.Parameters parameters = camera.getParameters();
        Camera.Size size = parameters.getPreviewSize();
        ImageInputParam params = new ImageInputParam(size.width, size.height, parameters.getPreviewFormat());
        DocumentReader.Instance().recognizeVideoFrame(new CoreImageData[]{new CoreImageData(data)}, params, (action, results, error) -> {
            isFrameInProcess = false;
            if ((action == 1 || action == 3) && !isFinishing()) {
                DocumentReader.Instance().notifyClientAndFinishActivity(this, action, results, error);
            }
        });
    }

    private void finishWithError(String message) {
        DocumentReader.Instance().notifyClientAndFinishActivity(this, 3, new DocumentReaderException(1, message));
    }

    @Override
    public void onBackPressed() {
        DocumentReader.Instance().notifyClientAndFinishActivity(this, 2, null);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            camera.setPreviewDisplay(holder);
        } catch (IOException e) {
            RegulaLog.e(e);
        }
    }

    /**
     * Called after surfaceCreated and on every change of the surface, so the preview restarts
     * on the surface as it is now.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        camera.stopPreview();
        camera.startPreview();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The camera is gone when the surface outlives the activity.
        if (camera != null) {
            camera.stopPreview();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(finishReceiver);
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
        }
    }
}
