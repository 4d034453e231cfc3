package com.ralnevio.documentreader.api;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import androidx.activity.ComponentActivity;

import com.ralnevio.common.http.RequestResponseData;
import com.ralnevio.documentreader.api.ble.BLEWrapper;
import com.ralnevio.documentreader.api.ble.callback.BleManagerCallback;
import com.ralnevio.documentreader.api.errors.DocumentReaderException;

/**
 * Base of the screens that can use the Bluetooth reader. It refuses to start before the reader
 * is initialized, takes the reader of the Device7310Config when the screen should use it, and
 * finishes on the "finishActivity" broadcast.
 */
public abstract class BTDeviceActivity extends ComponentActivity {

    protected static final Handler HANDLER = new Handler(Looper.getMainLooper());

    protected boolean isFinishCreationActivity;

    protected BLEWrapper bleManager;

    protected DialogFragment btDeviceHelpFragment;

    protected boolean isBatteryValuesRequested;

    private boolean isFinishReceiverRegistered;

    private final FinishActivityReceiver finishReceiver = new FinishActivityReceiver(this);

    protected abstract BleManagerCallback getBleManagerCallbacks();

    public abstract void performRequestFromCore(RequestResponseData requestResponseData, boolean withMessage, String messageString);

    protected abstract boolean shouldUseBleDevice();

    public abstract void performCustomization();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!isAllowToStartActivity()) {
            isFinishCreationActivity = true;
            return;
        }

        finishReceiver.register();
        isFinishReceiverRegistered = true;

        if (shouldUseBleDevice()) {
            bleManager = SharedObject.bleWrapper;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The callbacks are registered on every resume, since the subclass removes them in
        // onPause.
        if (bleManager != null) {
            bleManager.addCallback(getBleManagerCallbacks());
            if (!bleManager.isConnected()) {
                showBTDeviceHelpDialog();
            }
            onBleServiceConnected();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isFinishReceiverRegistered) {
            unregisterReceiver(finishReceiver);
            isFinishReceiverRegistered = false;
        }
    }

    /**
     * Refuses, with action 3, when the reader is not initialized.
     */
    protected boolean isAllowToStartActivity() {
        if (!DocumentReader.Instance().isReady()) {
            DocumentReader.Instance().notifyClientAndFinishActivity(this, 3,
                    new DocumentReaderException(1, "Document Reader is not initialized"));
            return false;
        }
        return true;
    }

    /**
     * Connects the reader when it is not connected; its callbacks carry on from there.
     */
    protected void onBleServiceConnected() {
        if (!bleManager.isConnected()) {
            bleManager.connect();
        }
    }

    protected void completeUsingBleDevice() {
        if (bleManager != null) {
            bleManager.removeCallback(getBleManagerCallbacks());
        }
    }

    protected boolean isBluetoothReadyForUse() {
        return bleManager != null && bleManager.isConnected();
    }

    /**
     * Shows the level, 0 to 100, as the fill of the battery image.
     */
    protected void updateBatteryLevel(int level, ImageView batteryView) {
        isBatteryValuesRequested = true;
        batteryView.setImageLevel(level * 100);
        batteryView.setContentDescription(level + "%");
    }

    protected void showBTDeviceHelpDialog() {
        if (btDeviceHelpFragment == null) {
            btDeviceHelpFragment = new BTDeviceHelpDialog();
        }
        if (!btDeviceHelpFragment.isAdded()) {
            // Events of the reader can arrive after the state is saved.
            getFragmentManager().beginTransaction().add(btDeviceHelpFragment, "btDeviceHelp").commitAllowingStateLoss();
        }
    }

    public static class BTDeviceHelpDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.reg_bt_device_help)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
    }
}
