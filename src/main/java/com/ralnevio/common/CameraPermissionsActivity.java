package com.ralnevio.common;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Asks for the camera permission, then starts the activity class given in "camActivityType" with
 * the "cameraID" extra and finishes. The started activity handles a refusal.
 */
public class CameraPermissionsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            startCameraActivity();
        } else {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        startCameraActivity();
    }

    private void startCameraActivity() {
        Intent intent = new Intent(this, (Class<?>) getIntent().getSerializableExtra("camActivityType"));
        intent.putExtra("cameraID", getIntent().getIntExtra("cameraID", -1));
        startActivity(intent);
        finish();
    }
}
