/*
 * Runs an RFID chip read, either through the phone's NFC adapter or through a connected BLE
 * reader. Phone tags arrive as ACTION_TECH_DISCOVERED intents in onNewIntent. BLE callbacks store
 * a BleNfcTag and relaunch the activity single-top so that onNewIntent reads it the same way.
 * RfidViewModel does the reading, and the activity observes its LiveData to swap the waiting
 * animation for progress views, forward process states to DocumentReader and finish. The shared
 * isNeedToStopPolling flag decides whether completeUsingBleDevice stops BLE polling.
 */
package com.ralnevio.documentreader.api;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import com.ralnevio.common.http.RequestResponseData;
import com.ralnevio.common.utils.RegulaLog;
import com.ralnevio.documentreader.api.ble.BleWrapperCallback;
import com.ralnevio.documentreader.api.ble.callback.BleManagerCallback;
import com.ralnevio.documentreader.api.enums.eRFID_ErrorCodes;
import com.ralnevio.documentreader.api.enums.eVisualFieldType;
import com.ralnevio.documentreader.api.errors.DocumentReaderException;
import com.ralnevio.documentreader.api.helpers.DocumentReaderHelper;
import com.ralnevio.documentreader.api.nfc.BleNfcTag;
import com.ralnevio.documentreader.api.nfc.IsoDepTag;
import com.ralnevio.documentreader.api.results.DocumentReaderResults;
import com.ralnevio.documentreader.api.utils.NfcUtil;
import com.ralnevio.documentreader.api.viewmodel.rfid.RfidViewModel;
import com.ralnevio.documentreader.api.viewmodel.rfid.RfidViewModelFactory;

/**
 * Builds on BTDeviceActivity, whose bleManager, HANDLER, isFinishCreationActivity,
 * btDeviceHelpFragment and dialog helpers are used throughout.
 */
public class RfidActivity extends BTDeviceActivity {

    /**
     * Compared with the issuing state code of the current results; a match selects the
     * full-passport image and the longer OPENED_DOCUMENT_ANIM_TIME.
     */
    private static final String AMERICAN_DOCUMENT_CODE = "USA";

    /**
     * Duration in milliseconds of one pass of the reversing translation animation when the state
     * code is not "USA".
     */
    private static final int CLOSED_DOCUMENT_ANIM_TIME = 2000;

    private static final int OPENED_DOCUMENT_ANIM_TIME = 2250;

    private ProgressBar loadingInd;

    private TextView rfidStatus;

    private TextView currentDgStatus;

    private ImageView readingAnimFront;

    private ImageView readingAnimBack;

    private ImageView rfidFinishedStatus;

    private RelativeLayout statusIndicatorLayout;

    private Button enableNfcBtn;

    private ImageButton skipRfidBtn;

    private TextView poweredBy;

    private View regulaPowered;

    private LinearLayout torchStatusLayout;

    /**
     * Set true on skip, back, a final result or a refused start; set false when reading starts, a
     * device connects, the MTU changes or a new intent is handled. completeUsingBleDevice stops
     * polling only while it is true.
     */
    public boolean isNeedToStopPolling = true;

    private ImageView batteryIv;
    private ImageView bleStateIv;

    /**
     * Replaced on each setImagesAndAnimate run and cancelled when reading starts, since its
     * translation repeats without end.
     */
    AnimatorSet animatorSet = new AnimatorSet();
    private RfidViewModel rfidViewModel;

    /**
     * Null on devices without NFC hardware, which is why isNfcAdapterEnable and
     * isAllowToStartActivity check it before use.
     */
    private NfcAdapter nfcAdapter;

    /**
     * Posted after a retryable failure; kept so that a read starting before it runs removes it.
     */
    private final Runnable retryAfterError = () -> {
        // Runs on HANDLER after the error-timeout delay scheduled in onRfidReadingFinished.
        retry();
        rfidViewModel.clearState();
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so that overridden methods reading it, like
        // isAllowToStartActivity, already see the adapter if the superclass calls them during
        // creation.
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        super.onCreate(savedInstanceState);

        // When the superclass has flagged creation as finished, no layout, views or observers are
        // set up, so every view field stays null.
        if (isFinishCreationActivity) return;

        setContentView(R.layout.reg_activity_rfid);

        skipRfidBtn = findViewById(R.id.skipRfidBtn);
        enableNfcBtn = findViewById(R.id.enableNfcBtn);
        loadingInd = findViewById(R.id.rfidProgress);
        torchStatusLayout = findViewById(R.id.torchStatusLl);
        batteryIv = findViewById(R.id.batteryIv);
        bleStateIv = findViewById(R.id.bleStateIv);

        // Hides the skip button only initially; updateProcessingViewState(false) and a retryable
        // failure in onRfidReadingFinished make it visible again.
        if (!ProxyFunctionality.isShowCloseButton()) {
            skipRfidBtn.setVisibility(View.GONE);
        }

        statusIndicatorLayout = findViewById(R.id.statusLayout);
        rfidStatus = findViewById(R.id.rfidStatus);
        currentDgStatus = findViewById(R.id.currentRfidDgTv);
        readingAnimBack = findViewById(R.id.nfcAnimationBack);
        readingAnimFront = findViewById(R.id.nfcAnimFront);
        rfidFinishedStatus = findViewById(R.id.rfidStatusIndicator);
        poweredBy = findViewById(R.id.logoLabel);
        regulaPowered = findViewById(R.id.regulaLogoLayout);

        // Must follow all findViewById calls, because it uses the logo, torch and animation views
        // and ends in retry, which writes rfidStatus.
        initElementsBehavior();

        // The factory receives the Application; ViewModelProvider scopes the model to this
        // activity, so the same instance survives configuration changes.
        rfidViewModel = new ViewModelProvider(this, new RfidViewModelFactory(getApplication())).get(RfidViewModel.class);

        // Null is ignored; true shows the reading views and false restarts the waiting animation.
        rfidViewModel.getReadingState().observe(this, isReading -> {
            if (isReading ==null) return;

            updateProcessingViewState(isReading);
        });

        rfidViewModel.getDataGroupState().observe(this, dataGroup -> currentDgStatus.setText(dataGroup));

        // Values outside 0..100 are dropped, so for example -1 or 150 leaves the bar where it was.
        rfidViewModel.getProgressState().observe(this, percent -> {
            if (percent == null) return;

            if (percent >= 0 && percent <= 100) {
                loadingInd.setProgress(percent);
            }
        });

        rfidViewModel.getFinishReadingState().observe(this, this::onRfidReadingFinished);
        rfidViewModel.getRfidProcessState().observe(this, rfidProcessState -> {
            if (rfidProcessState == null) return;

            // Action 1 is not forwarded to the client; every other action is, with its results and
            // error. Actions 1 and 2 then also clear SyncManager data.
            if (rfidProcessState.getAction() != 1) {
                DocumentReader.Instance()
                        .notifyClient(rfidProcessState.getAction(), rfidProcessState.getResults(), rfidProcessState.getError());
            }

            switch (rfidProcessState.getAction()) {
                case 1:
                case 2:
                    SyncManager.getInstance().clearData();
                    break;
            }
        });

        // Any emission, whatever its value, finishes the activity with code 10, the current
        // documentReaderResults and a timeout exception.
        rfidViewModel.getRfidTimeoutState().observe(this, v -> DocumentReader.Instance()
                .notifyClientAndFinishActivity(RfidActivity.this,
                        10,
                        DocumentReader.Instance().documentReaderResults,
                        new DocumentReaderException("Rfid reader timeout")
                ));
    }

    private void initElementsBehavior() {
        // With a BLE reader this button is labelled as disabling NFC, because an enabled phone
        // adapter stops BLE polling (see nfcActionReceiver and requestNewMtu).
        enableNfcBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Settings.ACTION_NFC_SETTINGS);
                startActivity(intent);
            }
        });

        skipRfidBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RegulaLog.d("Clicked on skip button");
                // The flag is set before completeUsingBleDevice so that polling really stops; the
                // activity then finishes with code 2 and a null error.
                isNeedToStopPolling = true;
                completeUsingBleDevice();
                DocumentReader.Instance().notifyClientAndFinishActivity(RfidActivity.this, 2, null);
            }
        });

        if (DocumentReader.Instance().initializationResponse.isShowLogo()) {
            regulaPowered.setVisibility(View.VISIBLE);
            poweredBy.setTextColor(getResources().getColor(R.color.blackText));
        }
        // Hidden by default; initReadingMethod shows it only when a BLE reader with RFID is
        // present.
        torchStatusLayout.setVisibility(View.INVISIBLE);
        DocumentReaderResults results = DocumentReader.Instance().documentReaderResults;
        int documentType = DocumentReaderHelper.getDocumentType(results);

        String stateCode = getStateCode();

        // document type 2 is a passport
        if (stateCode != null && documentType == 2
                && stateCode.equals(AMERICAN_DOCUMENT_CODE)) {
            // Every branch also stores the drawable id as the view's tag, because getDrawableId
            // unboxes that tag to pick the animation distance.
            readingAnimBack.setImageResource(R.drawable.reg_nfc_full_passport);
            readingAnimBack.setTag(R.drawable.reg_nfc_full_passport);
        } else if (documentType == 2) {
            readingAnimBack.setImageResource(R.drawable.reg_nfc_passport);
            readingAnimBack.setTag(R.drawable.reg_nfc_passport);
        } else {
            readingAnimBack.setImageResource(R.drawable.reg_nfc_id);
            readingAnimBack.setTag(R.drawable.reg_nfc_id);
        }

        initReadingMethod();
    }

    /**
     * Chooses which image is the static device and which one moves. With a BLE reader the reader
     * image is static and the document is brought to the front. Otherwise the phone image sits in
     * front. Called at creation and again from onBleServiceConnected, it always ends in retry.
     */
    private void initReadingMethod() {
        if (ProxyFunctionality.isBleDeviceWithRfid(bleManager)) {
            torchStatusLayout.setVisibility(View.VISIBLE);

            enableNfcBtn.setText(getString(R.string.strDisableNFC));
            readingAnimFront.setImageResource(R.drawable.reg_nfc_1120);
            readingAnimBack.bringToFront();
        } else {
            readingAnimFront.setImageResource(R.drawable.reg_nfc_phone);
            readingAnimFront.bringToFront();
        }

        retry();
    }

    /**
     * True clears the stop flag, cancels any pending retryAfterError, hides skip and the result
     * indicator, and stops the animation so only progress shows. False restarts the waiting
     * animation and shows skip.
     */
    private void updateProcessingViewState(boolean isReading) {
        if (isReading) {
            isNeedToStopPolling = false;
            HANDLER.removeCallbacks(retryAfterError);

            rfidStatus.setText(getString(R.string.strReadingRFID));
            skipRfidBtn.setVisibility(View.GONE);
            currentDgStatus.setVisibility(View.VISIBLE);
            loadingInd.setVisibility(View.VISIBLE);

            statusIndicatorLayout.setVisibility(View.GONE);
            animatorSet.cancel();
        } else {
            setImagesAndAnimate();
            skipRfidBtn.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected BleManagerCallback getBleManagerCallbacks() {
        return bleManagerCallbacks;
    }

    @Override
    public void performRequestFromCore(RequestResponseData requestResponseData, boolean withMessage, String messageString) {

    }

    @Override
    protected boolean shouldUseBleDevice() {
        // The BLE reader is used only when functionality enables the authenticator for RFID
        // reading.
        return ProxyFunctionality.isUseAuthenticatorForReadRfid();
    }

    @Override
    protected void onResume() {
        super.onResume();
        RegulaLog.d("onResume");
        performCustomization();

        try {
            // Registered on every resume and unregistered in onPause; failures are only logged so
            // that resuming continues.
            IntentFilter nfcFilter = new IntentFilter(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED);
            registerReceiver(nfcActionReceiver, nfcFilter);
        } catch (Exception e) {
            RegulaLog.e(e);
        }

        // Runs after registration so that foreground dispatch and the enable button reflect the
        // adapter state on each resume.
        checkAdapterEnabled();
    }

    /**
     * Travel distance of the document image over the device image. For the passport and ID images
     * it is the front height minus the back height; for the full passport it is minus half. For
     * example, heights 600 and 400 give 200, or 400 for the full passport. Both heights are 0
     * before layout.
     */
    private float getAnimHeight() {
        return readingAnimFront.getHeight() - (getDrawableId(readingAnimBack) == R.drawable.reg_nfc_passport
                || getDrawableId(readingAnimBack) == R.drawable.reg_nfc_id ? readingAnimBack.getHeight()
                : (readingAnimBack.getHeight() / 2));
    }

    private int getDrawableId(ImageView imageView) {
        // The tag is always an Integer drawable id set in initElementsBehavior.
        return (int) imageView.getTag();
    }

    private String getStateCode() {
        // Stays null when there are no document results yet.
        String stateCode = null;

        if (DocumentReader.Instance().documentReaderResults != null) {
            stateCode = DocumentReader.Instance().documentReaderResults.getTextFieldValueByType(eVisualFieldType.FT_ISSUING_STATE_CODE);
        }

        return stateCode;
    }

    private void setImagesAndAnimate() {
        // Posted to the view's queue so it runs after layout, when getAnimHeight sees measured
        // heights rather than zero.
        readingAnimBack.post(new Runnable() {
            @Override
            public void run() {
                String stateCode = getStateCode();

                ObjectAnimator fadeInAnimator = ObjectAnimator.ofFloat(readingAnimBack, View.ALPHA, 0f, 1f);
                // The fade-in plays first; because the translation repeats infinitely, the
                // sequential set never ends on its own and is stopped only by cancel.
                fadeInAnimator.setDuration(getResources().getInteger(R.integer.reg_scale_anim_time));
                ObjectAnimator translationAnimator = ObjectAnimator.ofFloat(readingAnimBack, View.TRANSLATION_Y,
                        getAnimHeight());
                translationAnimator.setRepeatCount(ObjectAnimator.INFINITE);
                translationAnimator.setRepeatMode(ObjectAnimator.REVERSE);
                // US documents get 2250 ms per pass and all others 2000 ms.
                if (stateCode != null && stateCode.equals(AMERICAN_DOCUMENT_CODE)) {
                    translationAnimator.setDuration(OPENED_DOCUMENT_ANIM_TIME);
                } else {
                    translationAnimator.setDuration(CLOSED_DOCUMENT_ANIM_TIME);
                }

                // A fresh set each time, so the animators of an earlier run do not play alongside.
                animatorSet.cancel();
                animatorSet = new AnimatorSet();
                animatorSet.playSequentially(fadeInAnimator, translationAnimator);
                readingAnimBack.setVisibility(View.VISIBLE);
                animatorSet.start();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        RegulaLog.d("onPause");
        // Dispatch is stopped only when the adapter is enabled, mirroring checkAdapterEnabled,
        // which only starts it in that state.
        if (isNfcAdapterEnable()) {
            NfcUtil.stopForegroundDispatch(this, nfcAdapter);
        }

        try {
            // Unregistering a receiver that failed to register throws IllegalArgumentException, so
            // the failure is caught and logged.
            unregisterReceiver(nfcActionReceiver);
        } catch (Exception e) {
            RegulaLog.e(e);
        }

        if (bleManager != null) {
            // Detaches this activity's BLE callbacks while it is not in the foreground.
            bleManager.removeCallback(bleManagerCallbacks);
        }

        RegulaLog.d("OnPause: all done");
    }

    @Override
    protected void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);
        RegulaLog.d("onNewIntent");
        String action = newIntent.getAction();
        // Only ACTION_TECH_DISCOVERED counts as a phone tag. Any other intent, such as the
        // single-top relaunch from onReceivedATRResponse, whose action is null, takes the BLE
        // branch.
        boolean isFromNfcAdapter = action != null && action.equals(NfcAdapter.ACTION_TECH_DISCOVERED);
        handleNFCIntent(newIntent, isFromNfcAdapter);

        isNeedToStopPolling = false;
    }

    @Override
    public void onBackPressed() {
        isNeedToStopPolling = true;
        // Drops the tag held by the shared transceiver and clears sync data before the default
        // back handling finishes the activity.
        DocumentReader.Instance().universalDataTransceiver.nfcTag = null;
        SyncManager.getInstance().clearData();
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes every pending task, including retryAfterError and the delayed finish, so none
        // runs against a destroyed activity.
        HANDLER.removeCallbacksAndMessages(null);
    }

    private void handleNFCIntent(Intent newIntent, boolean isFromNfcAdapter) {
        RegulaLog.d("Intent received");
        // Notification 1 is sent for every intent, before either branch and before any tag check.
        DocumentReader.Instance().sendRfidNotification(1,
                null);

        if (isFromNfcAdapter) {
            String action = newIntent.getAction();

            RegulaLog.d("NfcAdapter.ACTION: " + action);
            if (action != null) {
                if (action.equals(NfcAdapter.ACTION_TECH_DISCOVERED)) {
                    RegulaLog.d("Chip reading started!");
                    Tag nfcTag = newIntent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
                    
                    RegulaLog.d("nfcTag extracted from NfcAdapter.EXTRA_TAG");
                    // A missing tag extra or a tag without IsoDep support, for which IsoDep.get
                    // returns null, ends handling silently.
                    if (nfcTag == null) return;
                    
                    IsoDep isoDep = IsoDep.get(nfcTag);
                    RegulaLog.d("IsoDep.get(nfcTag) successful");
                    
                    if (isoDep == null) return;
                    
                    RegulaLog.d("Passing to fragment");
                    rfidViewModel.readNfcTag(new IsoDepTag(isoDep));
                }
            }
        } else {
            // Reads the tag kept in the view model, which onReceivedATRResponse sets to a
            // BleNfcTag before relaunching.
            rfidViewModel.readNfcTag(rfidViewModel.getNfcTag());
        }
    }

    /**
     * Resets the prompt text for the active reading method, hides the result indicator and
     * restarts the animation; called at setup and from retryAfterError.
     */
    void retry() {
        boolean hasBleDeviceWithPassport = ProxyFunctionality.isBleDeviceWithRfid(bleManager);

        String statusText = getString(hasBleDeviceWithPassport ? R.string.strPlace1120OnTheDocument : R.string.strPlacePhoneOnDoc);

        rfidStatus.setText(statusText);
        statusIndicatorLayout.setVisibility(View.GONE);
        setImagesAndAnimate();
    }

    private void checkAdapterEnabled() {
        if (ProxyFunctionality.isBleDeviceWithRfid(bleManager)) {
            // With a BLE reader the button appears only while phone NFC is on, so it can be turned
            // off.
            enableNfcBtn.setVisibility(isNfcAdapterEnable() ? View.VISIBLE : View.GONE);
        } else {
            if (isNfcAdapterEnable()) {
                enableNfcBtn.setVisibility(View.GONE);
                // For phone reading, foreground dispatch starts only once the adapter is on and
                // DocumentReader reports ready.
                if (DocumentReader.Instance().isReady()) {
                    NfcUtil.setupForegroundDispatch(this, nfcAdapter);
                }
            } else {
                enableNfcBtn.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Shows the outcome icon and text; bringToFront keeps the indicator above the animation
     * images.
     */
    private void displayRfidResult(int resultDrawable, String resultText) {
        rfidStatus.setText(resultText);
        rfidFinishedStatus.setImageResource(resultDrawable);
        statusIndicatorLayout.setVisibility(View.VISIBLE);
        statusIndicatorLayout.bringToFront();
    }

    @Override
    public void performCustomization() {
        ((LayerDrawable) loadingInd.getProgressDrawable()).getDrawable(2)
                .setColorFilter(getResources().getColor(R.color.blackText), PorterDuff.Mode.SRC);
    }

    /**
     * Decides between retrying and finishing. A restartable error code or an invalidated session
     * sends notification 2 with the code, schedules retryAfterError, shows skip and reports close
     * code 3 without finishing. Otherwise it finishes with code 1 on RFID_ERROR_NO_ERROR, else 3.
     */
    public void onRfidReadingFinished(DocumentReaderResults rfidResults) {
        if (rfidResults == null) return;

        currentDgStatus.setVisibility(View.INVISIBLE);
        loadingInd.setVisibility(View.INVISIBLE);
        // Moves the document image back to its start so the result is shown over a still image.
        readingAnimBack.animate().translationX(0).translationY(0);

        DocumentReaderException error = null;
        String resultText;
        int resultDrawable;
        boolean isFinished = false;
        int closeCode;

        int rfidResultCode = rfidResults.rfidResult;
        boolean isRestartAvailable = NfcUtil.isRestartRfidErrorCode(rfidResultCode);
        if (isRestartAvailable || SharedObject.rfidSessionWasInvalidated) {
            RegulaLog.d("Processing finished: failed with retry attempt");

            Bundle bundle = new Bundle();
            bundle.putInt("rfid.error.code", rfidResultCode);
            DocumentReader.Instance().sendRfidNotification(2, bundle);

            HANDLER.postDelayed(retryAfterError, getResources().getInteger(R.integer.reg_rfid_activity_error_timeout));

            closeCode = 3;
            skipRfidBtn.setVisibility(View.VISIBLE);
        } else {
            RegulaLog.d("Processing finished: closing RFIDActivity, code: " + rfidResultCode);
            closeCode = rfidResultCode == eRFID_ErrorCodes.RFID_ERROR_NO_ERROR
                    ? 1
                    : 3;
            isFinished = true;
            isNeedToStopPolling = true;
        }

        // Trace: a restartable code gives closeCode 3, a "failed" text with the translated code
        // and an exception, then notifyClient while the activity stays. Success gives code 1, the
        // finished text, a null error and a finish.
        if (closeCode == 3) {
            resultText = getString(R.string.RFID_Error_Failed) + "\n"
                    + eRFID_ErrorCodes.getTranslation(this, rfidResultCode);
            error = new DocumentReaderException(resultText);
            resultDrawable = R.drawable.reg_fail;
        } else {
            resultText = getString(R.string.RSDT_RFID_READING_FINISHED);
            resultDrawable = R.drawable.reg_ok;
        }

        displayRfidResult(resultDrawable, resultText);

        if (isFinished) {
            DocumentReaderException finalError = error;
            int finalCloseCode = closeCode;
            // The result indicator stays visible for 300 ms before the client is notified and the
            // activity finishes.
            HANDLER.postDelayed(() -> {
                RegulaLog.d("Processing finished: finished with " + finalCloseCode + " action, exception: " + finalError);
                DocumentReader.Instance().notifyClientAndFinishActivity(RfidActivity.this, finalCloseCode, finalError);
            }, 300);
        } else {
            DocumentReader.Instance().notifyClient(closeCode, error);
        }
    }

    @Override
    protected boolean isAllowToStartActivity() {
        if (!super.isAllowToStartActivity()) return false;

        boolean allowToStart = true;
        String errorMessage = null;
        // Refuses to start without an NFC adapter unless the authenticator is used, or when the
        // authenticator is used without the BTDevice API. Either case finishes with code 3 and
        // error 201.
        if (nfcAdapter == null
                && !ProxyFunctionality.isUseAuthenticator()) {
            allowToStart = false;
            errorMessage = "Please, turn on parameter uvTorchEnable from functionality to read RFID with torch";
        } else if (ProxyFunctionality.isUseAuthenticator() && !ProxyFunctionality.isBTDeviceApiPresent()) {
            errorMessage = "BTDevice API is absent. You should include BTDevice API to your project for working with external Rfid device.";
            allowToStart = false;
        }

        if (!allowToStart) {
            isNeedToStopPolling = true;
            RegulaLog.d(errorMessage);
            DocumentReader.Instance().notifyClientAndFinishActivity(this,
                    3,
                    new DocumentReaderException(201, errorMessage)
            );
        }

        return allowToStart;
    }

    @Override
    protected void completeUsingBleDevice() {
        RegulaLog.d("completeUsingBleDevice: isNeedToStopPolling=" + isNeedToStopPolling);
        // Polling stops only while the flag is true; when it is false the BLE reader keeps polling
        // as the superclass releases the device.
        if (bleManager != null && isNeedToStopPolling) {
            RegulaLog.d("Stop polling");
            bleManager.stopPolling();
        }

        super.completeUsingBleDevice();
    }

    /**
     * The visible chain runs in steps. A battery value leads to an MTU request. An MTU change
     * starts polling. A present card triggers powerOff, and a parameters response triggers
     * powerOn. An ATR response stores a BleNfcTag and relaunches the activity single-top for
     * onNewIntent to read.
     */
    private final BleManagerCallback bleManagerCallbacks = new BleWrapperCallback() {

        @Override
        public void onDeviceConnected(BluetoothDevice device) {
            RegulaLog.d("BLE has connected");
            isNeedToStopPolling = false;

            // The help dialog is dismissed once a connection exists, since it is only shown after
            // a failed search or a disconnect.
            if (btDeviceHelpFragment != null && btDeviceHelpFragment.isVisible()) {
                btDeviceHelpFragment.dismiss();
            }

            bleStateIv.setColorFilter(Color.GREEN);

            if (bleManager != null) {
                updateBatteryLevel(bleManager.getBatteryValue(), batteryIv);
            }
        }

        @Override
        public void onDeviceStopSearching() {
            RegulaLog.d("onDeviceStopSearching");
            // The help dialog appears only when the search ended without a connection.
            if (!bleManager.isConnected()) {
                showBTDeviceHelpDialog();
            }
        }

        @Override
        public void onDeviceDisconnected(BluetoothDevice device) {
            showBTDeviceHelpDialog();
        }

        @Override
        public void onLinkLossOccurred(BluetoothDevice device) {
            RegulaLog.d("Connection loss");
            // A link loss is handled exactly like a disconnect.
            onDeviceDisconnected(device);
        }

        @Override
        public void onCardStatusChanged(byte[] value, boolean cardPresent) {
            if (cardPresent) {
                bleManager.powerOff();
            } else if (rfidViewModel.getNfcTag() instanceof BleNfcTag) {
                // Only a card read through the reader is told; there may be no tag yet, or a
                // phone NFC tag.
                ((BleNfcTag) rfidViewModel.getNfcTag()).cardAbsent();
            }
        }

        @Override
        public void onMtuChanged(int newMtu) {
            // Polling is running from here on, so the flag is cleared and completeUsingBleDevice
            // will not stop it until something sets it again.
            isNeedToStopPolling = false;
            bleManager.startPolling();
        }

        @Override
        public void onReceivedATRResponse(byte[] ATR) {
            rfidViewModel.setNfcTag(new BleNfcTag(bleManager));
            Intent intent = new Intent(RfidActivity.this, RfidActivity.class);
            // With the same activity on top, FLAG_ACTIVITY_SINGLE_TOP delivers this intent to
            // onNewIntent instead of creating a new instance.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }

        @Override
        public void onParametersResponse(byte[] parameters) {
            bleManager.powerOn();
        }

        @Override
        public void onBatteryValueReceived(int value) {
            RegulaLog.d("onCharacteristicNotified battery level: " + value);
            // Continues the chain toward polling, then refreshes the connected icon and battery
            // level; the null device is not read by onDeviceConnected.
            requestNewMtu();
            bleManagerCallbacks.onDeviceConnected(null);
        }
    };

    /**
     * Refreshes the reading method and adapter state. If a BLE tag is already stored, the
     * superclass handling runs. Otherwise, for a connected reader, it reuses already requested
     * battery values, reads the battery, or goes straight to the MTU request.
     */
    @Override
    protected void onBleServiceConnected() {
        initReadingMethod();
        checkAdapterEnabled();

        if (rfidViewModel.getNfcTag() instanceof BleNfcTag) {
            super.onBleServiceConnected();
        } else if (bleManager != null && bleManager.isConnected()) {
            bleStateIv.setColorFilter(Color.GREEN);

            if (isBatteryValuesRequested) {
                bleManagerCallbacks.onDeviceConnected(null);
            } else if (ProxyFunctionality.isBleDeviceWithBattery(bleManager)) {
                RegulaLog.d("Read battery level");
                bleManager.readBatteryLevel();
            } else {
                RegulaLog.d("Request new mtu");
                requestNewMtu();
            }
        }
    }

    private void requestNewMtu() {
        // Nothing happens while phone NFC is on, so BLE polling never starts in that state.
        if (isNfcAdapterEnable()) return;

        if (bleManager.isMtuValueMax()) {
            // When the MTU is already at its maximum, onMtuChanged is called directly with 512 to
            // start polling without another request.
            bleManagerCallbacks.onMtuChanged(512);
        } else {
            bleManager.requestMaxMtu();
        }
    }

    private boolean isNfcAdapterEnable() {
        return nfcAdapter != null && nfcAdapter.isEnabled();
    }

    private final BroadcastReceiver nfcActionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null
                    && action.equals(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED)) {
                // With the BLE reader in use, turning phone NFC on stops polling on a connected
                // reader, and turning it off restarts the MTU-to-polling chain if Bluetooth is
                // ready. Every state change then refreshes the button and dispatch.
                if (shouldUseBleDevice()) {
                    if (isNfcAdapterEnable()) {
                        if (bleManager != null && bleManager.isConnected()) {
                            bleManager.stopPolling();
                        }
                    } else if (isBluetoothReadyForUse()) {
                        requestNewMtu();
                    }
                }

                checkAdapterEnabled();
            }
        }
    };
}
