/*
 * Singleton facade over the native recognition core. It holds the shared configuration objects,
 * runs initialization and database preparation asynchronously, and sends image, frame and
 * chip-reading requests either straight to a CoreExecutor or to the capture, chip-reading and crop
 * activities. Initialization runs in stages: prepareInitialization sets up paths and migrates
 * files on a worker thread and posts back to the main looper, checkNativeWrapper then creates the
 * native wrapper and loads resources on another worker, and only after that is an InitTask
 * started. Activity launches store the caller's completion and an isShowing or isReading flag;
 * notifyClient and unregisterReceiver clear that state. Most processing calls depend on isReady,
 * which needs both a live CoreWrapper and a successful InitializationResponse.
 */
package com.ralnevio.documentreader.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.nfc.tech.IsoDep;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import androidx.activity.ComponentActivity;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;

import com.ralnevio.common.CameraPermissionsActivity;
import com.ralnevio.common.utils.FileUtil;
import com.ralnevio.common.utils.RegulaLog;
import com.ralnevio.documentreader.api.completions.IDocumentReaderCompletion;
import com.ralnevio.documentreader.api.completions.IDocumentReaderInitCompletion;
import com.ralnevio.documentreader.api.completions.IDocumentReaderPrepareCompletion;
import com.ralnevio.documentreader.api.completions.IRfidNotificationCompletion;
import com.ralnevio.documentreader.api.completions.IRfidReaderRequest;
import com.ralnevio.documentreader.api.completions.ITccParamsCompletion;
import com.ralnevio.documentreader.api.completions.IVideoEncoderCompletion;
import com.ralnevio.documentreader.api.errors.DocumentReaderException;
import com.ralnevio.documentreader.api.helpers.DocumentReaderValidator;
import com.ralnevio.documentreader.api.internal.core.CoreScenarioUtil;
import com.ralnevio.documentreader.api.nfc.IUniversalNfcTag;
import com.ralnevio.documentreader.api.nfc.IsoDepTag;
import com.ralnevio.documentreader.api.params.BaseDocReaderConfig;
import com.ralnevio.documentreader.api.params.Device7310Config;
import com.ralnevio.documentreader.api.params.DocReaderConfig;
import com.ralnevio.documentreader.api.params.Functionality;
import com.ralnevio.documentreader.api.params.ImageInputData;
import com.ralnevio.documentreader.api.params.ImageInputParam;
import com.ralnevio.documentreader.api.params.InitParam;
import com.ralnevio.documentreader.api.params.ParamsCustomization;
import com.ralnevio.documentreader.api.params.ProcessParam;
import com.ralnevio.documentreader.api.params.RfidScenario;
import com.ralnevio.documentreader.api.params.rfid.PKDCertificate;
import com.ralnevio.documentreader.api.params.rfid.TccParams;
import com.ralnevio.documentreader.api.results.DocReaderVersion;
import com.ralnevio.documentreader.api.results.DocumentReaderResults;
import com.ralnevio.documentreader.api.results.DocumentReaderScenario;
import com.ralnevio.documentreader.api.utils.Common;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class DocumentReader {

    /**
     * Protected, but the class is final, so no subclass can call it; instances come from
     * Instance().
     */
    protected DocumentReader() {
    }

    private static DocumentReader mInstance;

    /**
     * Allows to retrieve singleton instance of {@code DocumentReader} class.
     *
     * @return host class instance
     */
    public static DocumentReader Instance() {
        // Created lazily on the first call and reused after that. deinitializeReader does not
        // clear it, so the same object survives a deinit and a later re-init.
        if (mInstance == null)
            mInstance = new DocumentReader();
        return mInstance;
    }

    public ProcessParam processParams() {
        return processParamInstance;
    }

    /**
     * resetConfiguration replaces this object rather than changing it. A reference a caller kept
     * from processParams() therefore goes stale after a reset, and later edits to it have no
     * effect on the reader.
     */
    private ProcessParam processParamInstance = new ProcessParam();

    public License license() {
        return this.license;
    }

    public ParamsCustomization customization() {
        return this.customizationInstance;
    }


    public Functionality functionality() {
        return this.functionalityInstance;
    }

    /**
     * Getter for RFID scenario instance for setting DG's for reading on RFID
     *
     * @return Getter for RFID scenario instance. Used for setting DG's for reading on RFID only.
     */
    public RfidScenario rfidScenario() {
        return this.rfidScenarioInstance;
    }

    /**
     * Like processParamInstance, these three are swapped for new objects by resetConfiguration, so
     * callers should fetch them again through their getters after a reset.
     */
    private Functionality functionalityInstance = new Functionality();

    private ParamsCustomization customizationInstance = new ParamsCustomization();

    private RfidScenario rfidScenarioInstance = new RfidScenario();

    /**
     * In this class the lock is taken only in startNewSession, around the session id and results
     * reset.
     */
    private final Object mutex = new Object();

    /**
     * All native work goes through this one executor: recognition, session and page starts,
     * database preparation, TCC params and deinit. Its isInProcess flag is what blocks a second
     * recognition or TCC update while one is running.
     */
    private final CoreExecutor coreExecutor = new CoreExecutor();

    /**
     * Holds the chip-reading callbacks and the current tag. readRFID and startRFIDReader write its
     * fields without a null check, so it must be set before those calls; unregisterRfidReceivers
     * nulls the fields but keeps the object.
     */
    UniversalDataTransceiver universalDataTransceiver;

    public DocReaderVersion version;

    /**
     * deinitializeReader swaps this for a fresh default object. Its status feeds isReady, and its
     * message feeds getStatus.
     */
    InitializationResponse initializationResponse = new InitializationResponse();

    @Deprecated
    public boolean getDocumentReaderIsReady() {
        return isReady();
    }

    public boolean isReady() {
        // Both parts are needed. A wrapper that exists but has not passed InitTask still reads as
        // not ready, and so does a successful response after the wrapper is gone.
        return CoreWrapper.getInstance() != null && initializationResponse.isStatus();
    }

    @Deprecated
    public String getDocumentReaderStatus() {
        return getStatus();
    }

    public String getStatus() {
        // Until the reader is ready this returns the fixed text rather than whatever message the
        // response holds.
        return isReady() ? this.initializationResponse.getMessage() : "Not initialized";
    }

    public boolean isRFIDAvailableForUse() {
        // All three must hold. For example, if init and license both allow RFID but there is no
        // native NFC and no Bluetooth device API, the result is false.
        return this.initializationResponse.isRfidAvailable() && this.license.isRfidAvailable() && (SharedObject.isNativeNfcAvailable || Instance().functionality().isBTDeviceApiPresent());
    }

    public boolean isAuthenticatorAvailableForUse() {
        // Scenarios and the Bluetooth device API are required first. After that, RFID availability
        // alone is enough; otherwise the answer rests on whether any scenario uses the UV torch.
        if (!CoreScenarioUtil.isScenariosExist() || !functionality().isBTDeviceApiPresent()) {
            return false;
        }
        if (isRFIDAvailableForUse()) {
            return true;
        }

        return CoreScenarioUtil.hasAnyScenarioWithUvTorch();
    }

    /**
     * startNewSession clears this object in place, or creates it if it is null. notifyClient
     * overloads without a results argument pass this field.
     */
    DocumentReaderResults documentReaderResults = new DocumentReaderResults();

    public List<DocumentReaderScenario> availableScenarios = new ArrayList<>();

    /**
     * Held weakly, so the listener can be garbage-collected if the caller drops it. Anyone reading
     * it must handle get() returning null.
     */
    WeakReference<IVideoEncoderCompletion> videoEncoderCompletion;

    /**
     * @deprecated this method is deprecated, use
     * {@link #initializeReader(Context, DocReaderConfig, IDocumentReaderInitCompletion)}
     */
    @Deprecated
    public void initializeReader(@NonNull Context context, @NonNull byte[] license, @Nullable final IDocumentReaderInitCompletion completion) {
        initializeReader(context, new DocReaderConfig(license, null), completion);
    }

    /**
     * @deprecated this method is deprecated, use
     * {@link #initializeReader(Context, DocReaderConfig, IDocumentReaderInitCompletion)}
     */
    @Deprecated
    public void initializeReader(@NonNull Context context, @NonNull byte[] license, @Nullable byte[] data, @Nullable IDocumentReaderInitCompletion completion) {
        initializeReader(context, new DocReaderConfig(license, data), completion);
    }

    /**
     * Both public config overloads end in initializeDocumentReader, which checks the config's
     * concrete type only after the native wrapper is ready.
     */
    public void initializeReader(@NonNull Context context, @NonNull Device7310Config config, @Nullable final IDocumentReaderInitCompletion completion) {
        initializeDocumentReader(context, config, completion);
    }

    public void initializeReader(@NonNull Context context, @NonNull DocReaderConfig config, @Nullable final IDocumentReaderInitCompletion completion) {
        initializeDocumentReader(context, config, completion);
    }

    /**
     * Initializes the native part with the given configuration.
     *
     * @param context    application context
     * @param config     allows to initialize DocumentReader instance
     * @param completion parameter of type IDocumentReaderInitCompletion.
     *                   It is used as completion of method.
     */
    private void initializeDocumentReader(@NonNull Context context, @NonNull BaseDocReaderConfig config, @Nullable final IDocumentReaderInitCompletion completion) {

        // Without a completion there is nobody to report to, so the call just logs and does
        // nothing else.
        if (completion == null) {
            RegulaLog.d("===IDocumentReaderInitCompletion is null===");
            return;
        }

        // A reader that is already ready still reports through the completion: the first argument
        // is true here, paired with an exception carrying code 1.
        if (isReady()) {
            RegulaLog.d("===Document Reader initialized already===");
            completion.onInitCompleted(isReady(), new DocumentReaderException(1, "Document Reader initialized already"));
            return;
        }
        RegulaLog.d("===Document Reader init started===");

        // This runs after the ready check, so a ready reader answers "initialized already" even
        // when the context is null.
        if (context == null) {
            RegulaLog.d("Context passed is null, exiting");
            completion.onInitCompleted(isReady(), new DocumentReaderException(2, "Context passed is null"));
            return;
        }

        if (config == null) {
            RegulaLog.d("Config passed is null, exiting");
            completion.onInitCompleted(isReady(), new DocumentReaderException(2, "Config passed is null"));
            return;
        }

        // Order matters. File paths and migration must finish on the worker before
        // checkNativeWrapper runs on the main looper, and the config's custom database bytes go
        // into resource loading.
        prepareInitialization(context, () -> checkNativeWrapper(context, config.getCustomDb(), (status, errorMessage) -> {
            // Any wrapper error is replaced by a fixed message with code 1, so the original
            // exception is not passed to the caller.
            if (errorMessage != null) {
                completion.onInitCompleted(false, new DocumentReaderException(1, "Cannot create native wrapper"));
                return;
            }

            if (!status) {
                completion.onInitCompleted(false, new DocumentReaderException(1, "Native wrapper is not ready"));
                return;
            }

            // The license is checked only after the wrapper and its resources are loaded. A null
            // license therefore fails here, with that work already done.
            if (config instanceof DocReaderConfig && ((DocReaderConfig)config).getLicense() == null) {
                RegulaLog.d("License passed is null, exiting");
                completion.onInitCompleted(isReady(), new DocumentReaderException(2, "License passed is null"));
                return;
            }

            // A Device7310Config must supply a BLE wrapper; without one, init stops with code 2
            // before any task starts.
            if (config instanceof Device7310Config
                    && ((Device7310Config) config).getBleWrapper() == null) {
                RegulaLog.d("Failure to get hardwareID from bluetooth device");
                completion.onInitCompleted(isReady(), new DocumentReaderException(2, "Failure to get hardwareID from bluetooth device"));
                return;
            }

            // If an init call arrives while an InitTask is still running, its completion is handed
            // to that task instead of starting a second one.
            if (initializationTask != null && initializationTask.getStatus() != AsyncTask.Status.FINISHED) { // currently in progress
                ((InitTask) initializationTask).setNewCompletion(completion);
            } else {
                // execute() returns the task itself. It is kept so the status check above can see
                // it next time.
                initializationTask = new InitTask(context, config, completion).execute();
            }
        }));
    }

    /**
     * This method will init new session on core side
     */
    public void startNewSession() {
        // When the reader is not ready this only logs; neither the results nor the core session
        // are touched.
        if (!isReady()) {
            RegulaLog.d("Start new session failed: DocumentReader not init");
            return;
        }

        synchronized (mutex) {
            // Each session gets a new random id, which getVideoCaptureSessionId returns as text.
            videoCaptureSessionGuid = UUID.randomUUID();
            if (this.documentReaderResults != null) {
                this.documentReaderResults.clear();
            } else {
                this.documentReaderResults = new DocumentReaderResults();
            }

            // The id is copied into the results only when processing video is being recorded.
            if (ProxyFunctionality.doRecordProcessingVideo()) {
                this.documentReaderResults.videoCaptureSessionId = videoCaptureSessionGuid.toString();
            }

            RegulaLog.d("Start new session, results cleared");
        }

        // The native session start happens outside the lock, after the local state has been reset.
        coreExecutor.startNewSession(processParams());
    }

    /**
     * This method allows to initiate new empty page for new results.
     * If you scanning appendix you should call this function after first page scanned or recognized,
     * if you have several images with different docTypes.
     */
    public void startNewPage() {
        if (!isReady()) {
            RegulaLog.d("Start new page failed: DocumentReader not init");
            return;
        }
        // Unlike startNewSession, this keeps the current results and session id and only tells the
        // core to begin a new page.
        coreExecutor.startNewPage(processParams());
    }

    /**
     * Recognizes the given image in a new session.
     *
     * @param bitmap custom input image which storage be processed
     */
    public void recognizeImage(@NonNull Bitmap bitmap, @Nullable IDocumentReaderCompletion completion) {
        if (!DocumentReaderValidator.performProcessingInputCheck(completion, bitmap)) {
            return;
        }
        // Default input params come from the bitmap's own size plus the constant 254. A 1920x1080
        // bitmap gives ImageInputParam(1920, 1080, 254); the overload then repeats the input
        // check.
        recognizeImage(bitmap, new ImageInputParam(bitmap.getWidth(), bitmap.getHeight(), 254), completion);
    }

    /**
     * Recognizes the given image with the given input parameters in a new session.
     *
     * @param bitmap          custom input image which storage be processed
     * @param imageInputParam parameters of a input image
     */
    protected void recognizeImage(@NonNull Bitmap bitmap, @NonNull ImageInputParam imageInputParam, @Nullable IDocumentReaderCompletion completion) {
        if (!DocumentReaderValidator.performProcessingInputCheck(completion, bitmap, imageInputParam)) {
            return;
        }

        // The check fails if a recognition is already running. Otherwise it starts a new session,
        // so each call here begins with cleared results.
        if (!performRecognizeImageInputCheck(completion))
            return;

        // Passes 12104. recognizeImageFrame(CoreImageData[]) passes the same value, while
        // recognizeImageFrame(Bitmap) and recognizeVideoFrame(CoreImageData[]) pass 12101.
        coreExecutor.recognizeBitmap(12104, bitmap, imageInputParam, completion);
    }

    /**
     * This method allows to recognize images as byte[]
     *
     * @param imageData  image data byte[]
     * @param completion IDocumentReaderCompletion interface that emits completion results for different states
     */
    public void recognizeImage(@NonNull byte[] imageData, @Nullable IDocumentReaderCompletion completion) {
        if (!DocumentReaderValidator.performProcessingInputCheck(completion, new Object[]{imageData})) {
            return;
        }

        if (!performRecognizeImageInputCheck(completion))
            return;

        // Raw encoded bytes go to the executor as they are; no width or height is given here.
        coreExecutor.recognizeBinaryData(imageData, completion);
    }

    /**
     * This method allows to recognize images as byte[] and show Manual Crop activity if enabled
     *
     * @param imageData  image data byte[]
     * @param completion IDocumentReaderCompletion interface that emits completion results for different states
     */
    public void recognizeImage(@NonNull Context context, @NonNull byte[] imageData, @Nullable IDocumentReaderCompletion completion) {
        if (!DocumentReaderValidator.performProcessingInputCheck(completion, new Object[]{imageData})) {
            return;
        }

        // The wrapper callback sends action 1 to the crop activity when manual crop is enabled;
        // every other action goes straight to the caller.
        coreExecutor.recognizeBinaryData(imageData, (action, results, error) -> {
            if (action == 1 && Instance().processParams().isManualCropAvailable()) {
                startManualCrop(context, completion, action, results, error);
            } else {
                completion.onCompleted(action, results, error);
            }
        });
    }

    /**
     * Allows to recognize multiple images in one session
     *
     * @param images     Bitmap[] input images.
     * @param completion IDocumentReaderCompletion interface that emits completion results for different states
     */
    public void recognizeImages(@NonNull Bitmap[] images, @Nullable IDocumentReaderCompletion completion) {
        // The cast makes the array itself the varargs array, so the validator sees each image as
        // its own argument instead of one array object.
        if (!DocumentReaderValidator.performProcessingInputCheck(completion, (Object[]) images)) {
            return;
        }

        if (!performRecognizeImageInputCheck(completion))
            return;

        // All the images go to the core in one call, after the single new session started by the
        // check above.
        coreExecutor.recognizeImages(images, completion);
    }

    /**
     * Allows to recognize multiple images in one session
     *
     * @param imageInputs ImageInputData[] images input array.
     * @param completion  IDocumentReaderCompletion interface that emits completion results for different states
     */
    public void recognizeImages(@NonNull ImageInputData[] imageInputs, @Nullable IDocumentReaderCompletion completion) {
        // Same cast as the Bitmap[] overload, so each ImageInputData element is checked one by
        // one.
        if (!DocumentReaderValidator.performProcessingInputCheck(completion, (Object[]) imageInputs)) {
            return;
        }

        if (!performRecognizeImageInputCheck(completion))
            return;

        coreExecutor.recognizeImageInputData(imageInputs, completion);
    }

    /**
     * This method allows to process input image and show Manual Crop activity if enabled
     */
    public void recognizeImage(@NonNull Context context, @NonNull final Bitmap bitmap, @Nullable IDocumentReaderCompletion completion) {
        if (!DocumentReaderValidator.performProcessingInputCheck(completion, bitmap)) {
            return;
        }
        // Goes through recognizeImage(Bitmap, completion), so the busy check and the new session
        // still apply; only the callback is wrapped for the crop step.
        recognizeImage(bitmap, (action, results, error) -> {
            if (action == 1 && Instance().processParams().isManualCropAvailable()) {
                startManualCrop(context, completion, action, results, error);
            } else {
                completion.onCompleted(action, results, error);
            }
        });
    }

    /**
     * Processing of video frames.
     *
     * @param data       byte[] with input frame
     * @param params     parameters of the input frame
     * @param completion IDocumentReaderCompletion interface that emits completion results for different states
     */
    public void recognizeVideoFrame(@NonNull final byte[] data, @NonNull ImageInputParam params, @Nullable final IDocumentReaderCompletion completion) {
        if (!DocumentReaderValidator.performProcessingInputCheck(completion, data, params)) {
            return;
        }

        // No busy check and no new session here, unlike recognizeImage; the frame goes to the
        // executor as soon as the input check passes.
        coreExecutor.recognizeFrame(data, params, completion);
    }

    protected boolean recognizeImageFrame(@NonNull Bitmap bitmap, ImageInputParam imageInputParam, @Nullable IDocumentReaderCompletion completion) {
        if (!DocumentReaderValidator.performProcessingInputCheck(completion, bitmap, imageInputParam)) {
            return false;
        }
        // Returns false when the input check fails; otherwise it returns whatever recognizeBitmap
        // reports.
        return coreExecutor.recognizeBitmap(12101, bitmap, imageInputParam, completion);
    }

    protected void recognizeVideoFrame(@NonNull final CoreImageData[] data, @NonNull ImageInputParam params, @Nullable final IDocumentReaderCompletion completion) {
        if (!DocumentReaderValidator.performProcessingInputCheck(completion, data, params)) {
            return;
        }

        coreExecutor.recognizeCoreImageData(12101, data, params, completion);
    }

    protected void recognizeImageFrame(@NonNull final CoreImageData[] data, @NonNull ImageInputParam params, @Nullable final IDocumentReaderCompletion completion) {
        if (!DocumentReaderValidator.performProcessingInputCheck(completion, data, params)) {
            return;
        }

        coreExecutor.recognizeCoreImageData(12104, data, params, completion);
    }

    /**
     * Creates a new session and launches CaptureActivity with default camera for document photographing.
     */
    public void showScanner(@NonNull Context context, @Nullable IDocumentReaderCompletion completion) {
        // Passes -1 as the camera ID; CameraPermissionsActivity receives it as an extra.
        showScanner(context, -1, completion);
    }

    public void showScanner(@NonNull Context context, int cameraID, @Nullable IDocumentReaderCompletion completion) {
        // The current isShowing flag goes to the validator, which decides whether a new scanner
        // launch may go ahead.
        if (!DocumentReaderValidator.performActivityStartInputCheck(context, completion, isShowing)) {
            return;
        }

        try {
            // The completion is registered before the activity starts, so results the activity
            // sends through notifyClient reach this caller.
            registerCompletion(completion);

            // In manual multipage mode the current session is kept, so results from earlier pages
            // stay.
            if (!Instance().functionality().isManualMultipageMode()) {
                startNewSession();
            }

            // The permission activity is launched first; the capture activity class travels as an
            // extra together with the camera ID.
            Intent intent = new Intent(context, CameraPermissionsActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("cameraID", cameraID);
            intent.putExtra("camActivityType", CaptureActivity3.class);
            context.startActivity(intent);
            // Set only after startActivity returns without throwing; unregisterReceiver is what
            // clears it again.
            isShowing = true;
        } catch (Exception e) {
            RegulaLog.d(e);
            // On any launch failure the caller gets status 3 with the exception, and all
            // registered callbacks and flags are cleared.
            completion.onCompleted(3, null, new DocumentReaderException(e));
            unregisterReceiver();
        }
    }

    /**
     * This method close the Scanner
     *
     * @param context application context
     */
    public void stopScanner(@NonNull Context context) {
        finishActivity(context);
    }

    public void readRFID(@NonNull IsoDep isoDep, @Nullable IDocumentReaderCompletion completion) {
        // The IsoDep is wrapped in IsoDepTag, so every overload reaches the same IUniversalNfcTag
        // path.
        readRFID(new IsoDepTag(isoDep), completion, null);
    }

    public void readRFID(@NonNull IUniversalNfcTag universalNfcTag, @Nullable IDocumentReaderCompletion completion) {
        readRFID(universalNfcTag, completion, null);
    }

    public void readRFID(@NonNull IsoDep isoDep, @Nullable IDocumentReaderCompletion completion, @Nullable IRfidReaderRequest requestCompletion) {
        readRFID(new IsoDepTag(isoDep), completion, requestCompletion);
    }

    /**
     * Reads information from the RFID chip via NFC.
     *
     * @param universalNfcTag    represents the tag that was found
     * @param rfidCompletion     completion where RFID session results will be passed
     * @param rfidRequestCompletion completion where requests for custom APDU will be received
     */
    public void readRFID(@NonNull IUniversalNfcTag universalNfcTag, @Nullable IDocumentReaderCompletion rfidCompletion, @Nullable IRfidReaderRequest rfidRequestCompletion) {
        if (!DocumentReaderValidator.performProcessingRfidInputCheck(rfidCompletion, universalNfcTag))
            return;

        // These fields are overwritten on every call, even when the check below finds a task still
        // running and starts nothing new.
        universalDataTransceiver.rfidCompletion = rfidCompletion;
        universalDataTransceiver.rfidRequestCompletion = rfidRequestCompletion;
        universalDataTransceiver.nfcTag = universalNfcTag;

        if (rfidReadingTask == null || rfidReadingTask.getStatus() == AsyncTask.Status.FINISHED) {
            // The invalidation flag is reset only when a new reading task actually starts.
            SharedObject.rfidSessionWasInvalidated = false;
            rfidReadingTask = new RfidTask(universalNfcTag, rfidCompletion).execute();
        }
    }

    /**
     * Launches RfidActivity for chip reading.
     *
     * @param context application context
     * @param rfidCompletion completion where RFID session results will be passed
     */
    public void startRFIDReader(@NonNull Context context, @Nullable IDocumentReaderCompletion rfidCompletion) {
        startRFIDReader(context, rfidCompletion, null);
    }

    public void startRFIDReader(@NonNull Context context, @Nullable IDocumentReaderCompletion rfidCompletion, @Nullable IRfidReaderRequest requestCompletion) {
        startRFIDReader(context, rfidCompletion, requestCompletion, null);
    }

    public void startRFIDReader(@NonNull Context context, @Nullable IDocumentReaderCompletion rfidCompletion, @Nullable IRfidReaderRequest requestCompletion, @Nullable IRfidNotificationCompletion notificationCompletion) {
        // Input data checking
        if (!DocumentReaderValidator.performRfidActivityStartInputCheck(context, rfidCompletion, isReading)) {
            return;
        }

        try {
            // The completion is stored both as the general completion and on the transceiver;
            // nfcTag is left as it is, unlike readRFID.
            registerCompletion(rfidCompletion);
            universalDataTransceiver.rfidRequestCompletion = requestCompletion;
            universalDataTransceiver.rfidCompletion = rfidCompletion;
            registerRfidNotificationCompletion(notificationCompletion);
            Intent intent = new Intent(context, RfidActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // With startDocReaderForResult set, CLEAR_TASK together with NEW_TASK makes the
            // chip-reading activity start in a cleared task.
            if (functionality().getStartDocReaderForResult())
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
            isReading = true;
        } catch (Exception e) {
            RegulaLog.d(e);
            rfidCompletion.onCompleted(3, null, new DocumentReaderException(e));
            unregisterReceiver();
        }
    }

    /**
     * This method closes the Rfid Activity
     *
     * @param context application context
     */

    public void stopRFIDReader(@NonNull Context context) {
        finishActivity(context);
    }

    /**
     * The three task fields are kept only so later calls can tell whether a task is still running,
     * and either join it or start a new one.
     */
    private AsyncTask<Object, Object, Map<String, Object>> rfidReadingTask;

    private AsyncTask<Void, Object, Void> initializationTask;

    private AsyncTask<Void, Object, DbDownloadTask.DbDownloadTaskResult> dbDownloadTask;

    /**
     * Set once by initApplicationPath under the app's internal files dir; database and resource
     * files live here.
     */
    String applicationPath;

    /**
     * Set once under the app's external files dir; performMigration moves the database from here
     * into applicationPath.
     */
    String storagePath;

    /**
     * Prepares the database of DocumentReader using databaseID.
     * In addition it creates the native source and loads the database into native code of DocumentReader.
     *
     * @param context    application context
     * @param databaseID id of database
     * @param completion IDocumentReaderPrepareCompletion interface that emits completion results after preparing database
     */
    public void prepareDatabase(@NonNull final Context context, @NonNull final String databaseID, @Nullable final IDocumentReaderPrepareCompletion completion) {
        // A null completion is ignored with only a log, before the context and id are checked.
        if (completion == null) {
            RegulaLog.d("Completion is null, ignore");
            return;
        }
        if (context == null) {
            RegulaLog.d("Failed: Context cannot be null");
            if (completion != null)
                completion.onPrepareCompleted(false, new DocumentReaderException(2, "Context cannot be null"));
            return;
        }

        if (databaseID == null) {
            RegulaLog.d("Failed: Database cannot be null");
            if (completion != null)
                completion.onPrepareCompleted(false, new DocumentReaderException(2, "Database cannot be null"));
            return;
        }

        // No custom database is passed here, so only the default resources are loaded if the
        // wrapper has to be created.
        checkNativeWrapper(context, null, (status, errorMessage) -> {
            if (errorMessage != null) {
                completion.onPrepareCompleted(false, errorMessage);
                return;
            }

            if (!status) {
                completion.onPrepareCompleted(false, new DocumentReaderException(1, "Native wrapper is not ready"));
                return;
            }

            try {
                // The core reports two flags. Not prepared fails. Prepared with an update needed
                // goes on to download. Prepared without an update needed succeeds at once.
                coreExecutor.prepareDatabase(new InitParam(storagePath, applicationPath), new CoreExecutor.PrepareDbCallback() {
                    @Override
                    public void prepareDb(boolean prepared, boolean updateNeeded) {
                        if (prepared) {
                            if (updateNeeded) {
                                // The same completion is handed on, so in the update case the
                                // caller hears from the download path instead of from here.
                                runAutoUpdate(context, databaseID, completion);
                            } else {
                                completion.onPrepareCompleted(true, null);
                            }
                        } else {
                            completion.onPrepareCompleted(false, new DocumentReaderException(1, "Processed core data cannot be null"));
                        }
                    }
                });
            } catch (Exception ex) {
                // Catches exceptions thrown while the prepare call is being made and reports them
                // through the completion.
                RegulaLog.d(ex);
                completion.onPrepareCompleted(false, new DocumentReaderException(ex));
            }
        });
    }

    /**
     * Downloads the database with the given id, or attaches the completion to a download already in progress.
     *
     * @param context    application context
     * @param newID      id of new version of database
     * @param completion IDocumentReaderPrepareCompletion interface that emits
     *                   completion results after updating db.
     */
    public void runAutoUpdate(@NonNull final Context context, @NonNull final String newID, @Nullable final IDocumentReaderPrepareCompletion completion) {
        // The completion is checked last. A null context or id with a null completion therefore
        // only logs.
        if (context == null) {
            RegulaLog.d("Show scanner failed: Context cannot be null");
            if (completion != null)
                completion.onPrepareCompleted(false, new DocumentReaderException(2, "Context cannot be null"));
            return;
        }
        if (newID == null) {
            RegulaLog.d("Completion is null, ignore");
            if (completion != null)
                completion.onPrepareCompleted(false, new DocumentReaderException(2, "Database cannot be null"));
            return;
        }
        if (completion == null) {
            RegulaLog.d("Completion is null, ignore");
            return;
        }

        checkNativeWrapper(context, null, (status, errorMessage) -> {
            if (errorMessage != null) {
                completion.onPrepareCompleted(false, errorMessage);
                return;
            }

            if (status) {
                // A download already running takes over this completion instead of starting a
                // second download.
                if (dbDownloadTask != null && dbDownloadTask.getStatus() != AsyncTask.Status.FINISHED) { // currently in progress
                    ((DbDownloadTask)dbDownloadTask).setNewCompletion(completion);
                } else {
                    dbDownloadTask = new DbDownloadTask(newID, completion, true).execute();
                }
            }

        });
    }

    /**
     * Attempts to cancel the running database download and removes the database resources.
     *
     * @return true if the task was cancelled. Otherwise returns false.
     */
    public boolean cancelDBUpdate() {
        boolean isCancelled = false;
        // Only a RUNNING task is cancelled; a pending or finished task leaves the result false.
        // cancel(true) also interrupts the worker thread.
        if (dbDownloadTask != null && dbDownloadTask.getStatus() == AsyncTask.Status.RUNNING) {
            isCancelled = dbDownloadTask.cancel(true);
            if (CoreWrapper.getInstance() != null) {
                // Database and resource files are removed only while the wrapper exists, and the
                // result of the deletion is ignored.
                removeExternalResources(applicationPath);
            }
        }

        return isCancelled;
    }

    /**
     * Use this function to release create native source and clear structures.
     */
    public void deinitializeReader() {
        // The core is shut down first. Then the video folder is deleted, and the init response and
        // license are reset, so isReady becomes false. Configuration objects stay;
        // resetConfiguration handles those.
        coreExecutor.deinit();
        if (processingVideoPath != null) {
            FileUtil.deleteDirectory(processingVideoPath);
        }
        initializationResponse = new InitializationResponse();
        this.license = new License();

        CoreScenarioUtil.clearScenarios();
    }

    public void resetConfiguration() {
        this.customizationInstance = new ParamsCustomization();
        this.processParamInstance = new ProcessParam();
        this.functionalityInstance = new Functionality();
        this.rfidScenarioInstance = new RfidScenario();
    }

    protected void initApplicationPath(Context context) {
        // Each path is set only while it is null. Later calls with another context keep the first
        // values.
        if (storagePath == null) {
            storagePath = new File(context.getExternalFilesDir(null), "Regula").getPath();
        }
        if (applicationPath == null) {
            applicationPath = new File(context.getFilesDir(), "Regula").getPath();
        }
        if (processingVideoPath == null) {
            processingVideoPath = new File(context.getFilesDir(), "ProcessingVideo").getPath();
        }
    }

    String processingVideoPath;

    /**
     * Reports through the completion every time. With an existing wrapper it does so at once on
     * the caller's thread; otherwise the result is posted to the main looper after resources load.
     */
    void checkNativeWrapper(Context context, byte[] customDb, NativeWrapperCompletion completion) {
        if (context == null) {
            completion.onInitCompleted(false, new DocumentReaderException("Context cannot be null"));
            return;
        }

        // Taken early, so the worker can reach the main looper through the application context and
        // not through the caller's context.
        Context applicationContext = context.getApplicationContext();

        if (CoreWrapper.getInstance() != null) {
            completion.onInitCompleted(true, null);
            return;
        }

        try {
            // Paths must exist before the wrapper and resources use them; initApplicationPath is a
            // no-op for paths already set.
            Instance().initApplicationPath(context);
            CoreWrapper.initializeCoreWrapper();
            // The log setting is applied only after the wrapper exists, so it reaches the core as
            // well.
            Instance().setEnableCoreLogs(Instance().processParams().isLogEnable());
        } catch (Exception e) {
            RegulaLog.d(e);
            completion.onInitCompleted(false, new DocumentReaderException(e));
            return;
        }

        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            // Resource loading runs on a worker so it does not block the calling thread.
            DocumentReaderResources.initResources(context, applicationPath, customDb);

            // The wrapper is checked again after loading, and status false is reported with code
            // 1.
            boolean status = CoreWrapper.getInstance() != null;
            Handler mainHandler = new Handler(applicationContext.getMainLooper());
            mainHandler.post(() -> completion.onInitCompleted(status, !status ? new DocumentReaderException(1, "Cannot create native wrapper") : null));
        });
        // The one task still runs; the thread then ends.
        executor.shutdown();
    }

    /**
     * Set when an activity is launched. Read by the notifyClient overloads that take no
     * completion; cleared by unregisterReceiver.
     */
    IDocumentReaderCompletion documentReaderCompletion;

    UUID videoCaptureSessionGuid;

    /**
     * isReading and isShowing are passed to the launch validators and cleared only in
     * unregisterReceiver.
     */
    private boolean isReading;

    private boolean isShowing;

    IRfidNotificationCompletion rfidNotifications;

    /**
     * Sets the video encoder completion.
     *
     * @param docReaderVideoAnalyzerCompletion custom object that implements interface {@link IVideoEncoderCompletion}
     */
    public void setVideoEncoderCompletion(@Nullable final IVideoEncoderCompletion docReaderVideoAnalyzerCompletion) {
        // A null argument still creates a weak reference, whose get() then returns null.
        videoEncoderCompletion = new WeakReference<>(docReaderVideoAnalyzerCompletion);
    }

    public String getVideoCaptureSessionId() {
        // Null until the first successful startNewSession.
        if (videoCaptureSessionGuid != null) {
            return videoCaptureSessionGuid.toString();
        }
        return null;
    }

    private void registerCompletion(IDocumentReaderCompletion completion) {
        this.documentReaderCompletion = completion;
    }

    /**
     * Clears the general completion, all chip-reading callbacks and the tag, the notification
     * listener, and both launch flags.
     */
    void unregisterReceiver() {
        this.documentReaderCompletion = null;
        unregisterRfidReceivers();
        isShowing = false;
        isReading = false;
    }

    private void unregisterRfidReceivers() {
        if (this.universalDataTransceiver != null) {
            this.universalDataTransceiver.rfidRequestCompletion = null;
            this.universalDataTransceiver.nfcTag = null;
            this.universalDataTransceiver.rfidCompletion = null;
        }
        unregisterRfidNotificationCompletion();
    }

    private void registerRfidNotificationCompletion(IRfidNotificationCompletion completion) {
        this.rfidNotifications = completion;
    }

    private void unregisterRfidNotificationCompletion() {
        this.rfidNotifications = null;
    }

    private void finishActivity(Context context) {
        // The broadcast is limited to this app's package. With a null context nothing is sent, but
        // the registrations are still cleared.
        Intent intent = new Intent("finishActivity");
        if (context != null) {
            intent.setPackage(context.getPackageName());
            context.sendBroadcast(intent);
        }
        unregisterReceiver();
    }

    protected void notifyClientAndFinishActivity(@NonNull Activity activity, int status, @Nullable DocumentReaderException error) {
        notifyClientAndFinishActivity(activity, status, documentReaderResults, error);
    }

    protected void notifyClientAndFinishActivity(@NonNull Activity activity, int status, @Nullable final DocumentReaderResults results, @Nullable DocumentReaderException error) {
        // The completion is read before unregisterReceiver nulls the field; the client is then
        // notified, and the activity finishes last.
        IDocumentReaderCompletion tempCompletion = this.documentReaderCompletion;
        unregisterReceiver();
        notifyClient(tempCompletion, status, results, error);
        activity.finish();
    }

    protected void notifyClient(int status, @Nullable DocumentReaderException error) {
        notifyClient(status, documentReaderResults, error);
    }

    protected void notifyClient(@Nullable IDocumentReaderCompletion completion, int status, @Nullable DocumentReaderException error) {
        notifyClient(completion, status, documentReaderResults, error);
    }

    protected void notifyClient(int status, @Nullable final DocumentReaderResults results, @Nullable DocumentReaderException error) {
        notifyClient(this.documentReaderCompletion, status, results, error);
    }

    protected void notifyClient(@Nullable IDocumentReaderCompletion completion, int status, @Nullable final DocumentReaderResults results, @Nullable DocumentReaderException error) {
        // Statuses 2 and 10 clear all registrations before the callback. For example,
        // notifyClient(2, results, error) reads documentReaderCompletion as its argument first, so
        // the caller is still notified after the field is cleared.
        if (status == 2 || status == 10) {
            unregisterReceiver();
        }
        if (completion != null) {
            completion.onCompleted(status, results, error);
        }
    }

    protected void sendRfidNotification(int notification, @Nullable Bundle extra) {
        // Notifications arriving with no registered listener are dropped.
        if (this.rfidNotifications == null) {
            return;
        }

        this.rfidNotifications.onRfidNotification(notification, extra);
    }

    /**
     * Allows to enable core logs
     *
     * @param enabled boolean value
     */
    public void setEnableCoreLogs(@Nullable final Boolean enabled) {
        // Null is treated as false. The core setting is applied only when a wrapper exists, but
        // the logging flag is always updated.
        if (enabled == null) {
            if (CoreWrapper.getInstance() != null) {
                CoreWrapper.getInstance().setEnableLogs(false);
            }
            RegulaLog.isEnableLog = false;
        } else {
            if (CoreWrapper.getInstance() != null) {
                CoreWrapper.getInstance().setEnableLogs(enabled);
            }
            RegulaLog.isEnableLog = enabled;
        }
    }

    License license = new License();


    /***
     * This method add PKD Certificates, which will be used in RFID check by DocumentReader.
     *
     * @param array list of certificates
     */
    public void addPKDCertificates(List<PKDCertificate> array) {
        // Without a wrapper this does nothing, and no error is reported.
        if (CoreWrapper.getInstance() != null) {
            CoreWrapper.getInstance().AddPKDCertificates(array);
        }
    }

    /***
     * This method remove all Certificates, which were added by previous method
     */
    public void clearPKDCertificates() {
        if (CoreWrapper.getInstance() != null) {
            CoreWrapper.getInstance().ClearPKDCertificates();
        }
    }

    void startManualCrop(@NonNull final Context context, @NonNull final IDocumentReaderCompletion completion, int status, DocumentReaderResults results, DocumentReaderException error) {
        // On versions before Android S, a background app gets error 202 along with the original
        // status and results. On S and later the crop activity is always attempted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S && !isAppForeground(context)) {
            completion.onCompleted(status, results, new DocumentReaderException(202, "Processing error when app is in background"));
        } else {
            startManualCrop(context, completion);
        }
    }

    private boolean isAppForeground(Context context) {
        try {
            // A context that is not a ComponentActivity, such as the application context, makes
            // the cast throw, and the app is treated as in the foreground.
            return ((ComponentActivity) context).getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED);
        } catch (Exception e) {
            return true;
        }
    }

    void startManualCrop(@NonNull final Context context, @NonNull final IDocumentReaderCompletion completion) {
        if (!DocumentReaderValidator.performActivityStartInputCheck(context, completion, isShowing)) {
            return;
        }

        // The setting is checked again here because this overload can be reached without the
        // caller-side check.
        if (!Instance().processParams().isManualCropAvailable()) {
            completion.onCompleted(3, null, new DocumentReaderException(1, "ManualCrop setting is not turn on in the processParams"));
            return;
        }

        if (this.documentReaderResults == null) {
            completion.onCompleted(3, null, new DocumentReaderException(1, "Latest document reader results are empty"));
            return;
        }

        try {
            // The completion is registered so the crop activity can report through notifyClient.
            // isShowing is not set by this launch.
            registerCompletion(completion);

            Intent intent = new Intent(context, CropImageActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            RegulaLog.d(e);
            completion.onCompleted(3, null, new DocumentReaderException(e));
            unregisterReceiver();
        }
    }

    boolean removeExternalResources(String applicationPath) {
        // The && chain stops at the first failed delete, leaving the later files in place; the
        // result is true only if all four deletes succeed.
        return Common.deleteFile(applicationPath + "/temp/db.dat") &&
                Common.deleteFile(applicationPath + "/update/db.dat") &&
                Common.deleteFile(applicationPath + "/db.dat") &&
                Common.deleteFile(applicationPath + "/resource.dat");
    }

    private void performMigration(Context context) {
        // The external database moves into internal storage only when no internal copy exists yet.
        // resource.dat is always deleted, and any db directory is removed.
        File externalDBFile = new File(storagePath + "/db.dat");
        File internalDBFile = new File(applicationPath + "/db.dat");

        if (externalDBFile.exists() && !internalDBFile.exists()) {
            Common.moveFile(storagePath, "db.dat", applicationPath);
        }
        Common.deleteFile(applicationPath + "/resource.dat");

        String path = applicationPath + "/db";
        File fileDirectory = new File(path);
        if (fileDirectory.isDirectory() && fileDirectory.exists()) {
            Common.deleteDirectory(path);
        }
    }

    private boolean performRecognizeImageInputCheck(IDocumentReaderCompletion completion) {
        // A running recognition gives status 3 and false. Otherwise a new session starts as a side
        // effect, so a passing check always leaves fresh results.
        if (coreExecutor.isInProcess()) {
            completion.onCompleted(3, null, new DocumentReaderException("Recognition already in process"));
            return false;
        } else {
            startNewSession();
        }
        return true;
    }

    public void setTccParams(TccParams params, ITccParamsCompletion completion) {
        // Without a completion, null params fall to the check below, which tells nobody.
        if (params == null && completion != null) {
            completion.onSetTccParamsCompleted(false, new DocumentReaderException("Input params cannot be null"));
            return;
        }

        if (completion == null) {
            RegulaLog.d("===ITccParamsCompletion is null===");
            return;
        }

        // TCC params are refused while the executor is busy, just as recognition is.
        if (coreExecutor.isInProcess()) {
            completion.onSetTccParamsCompleted(false, new DocumentReaderException("Already in process"));
            return;
        }

        coreExecutor.setTccParams(params, completion);
    }

    private void prepareInitialization(Context context, Runnable initTask) {
        // Path setup runs before migration, because migration builds its file paths from them. The
        // leftover video folder is deleted before control goes back to the main looper.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            initApplicationPath(context);
            performMigration(context);
            FileUtil.deleteDirectory(processingVideoPath);
            new Handler(context.getMainLooper()).post(initTask);
        });
        executor.shutdown();
    }

    /**
     * Callers check the exception first and only then the result flag.
     */
    private interface NativeWrapperCompletion {
        void onInitCompleted(boolean result, DocumentReaderException e);
    }
}
