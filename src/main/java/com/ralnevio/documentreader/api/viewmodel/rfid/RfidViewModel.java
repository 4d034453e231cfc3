/*
 * Turns the callbacks of DocumentReader.readRFID into LiveData that the RFID screen observes.
 * readNfcTag stores the tag in the shared SyncManager, marks the reading as started and starts the
 * read. Each completion then goes through onRfidCompleted, which updates the progress or the
 * finishing states and then publishes the raw completion. A main-thread Handler holds the optional
 * time limit set in the constructor; it is cancelled by a reading that ends with action 1 and when
 * the view model is cleared.
 */
package com.ralnevio.documentreader.api.viewmodel.rfid;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.ralnevio.documentreader.api.DocumentReader;
import com.ralnevio.documentreader.api.SyncManager;
import com.ralnevio.documentreader.api.errors.DocumentReaderException;
import com.ralnevio.documentreader.api.nfc.IUniversalNfcTag;
import com.ralnevio.documentreader.api.results.DocumentReaderNotification;
import com.ralnevio.documentreader.api.results.DocumentReaderResults;

/**
 * The RFID screen's reading: it starts DocumentReader.readRFID and turns its completions into
 * the states the screen shows.
 */
public class RfidViewModel extends AndroidViewModel {
    private final MutableLiveData<Boolean> readingState = new MutableLiveData<>();
    private final MutableLiveData<String> dataGroupState = new MutableLiveData<>();
    private final MutableLiveData<Integer> progressState = new MutableLiveData<>();
    private final MutableLiveData<DocumentReaderResults> finishReadingState = new MutableLiveData<>();
    private final MutableLiveData<RfidProcessState> rfidProcessState = new MutableLiveData<>();
    private final MutableLiveData<Boolean> rfidTimeoutState = new MutableLiveData<>();
    /**
     * Bound to the main looper, so the timeout runnable calls setValue on the main thread, which
     * LiveData requires.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable timeout = () -> rfidTimeoutState.setValue(true);

    public RfidViewModel(@NonNull Application application) {
        super(application);
        // The time limit runs from the screen's start until a reading finishes.
        Double timeoutRfid = DocumentReader.Instance().processParams().getTimeoutRfid();
        if (timeoutRfid != null) {
            // The limit is given in seconds; for example, 1.5 becomes 1500 ms, and the cast drops
            // any fraction of a millisecond.
            handler.postDelayed(timeout, (long) (timeoutRfid * 1000));
        }
    }

    public LiveData<Boolean> getReadingState() {
        return readingState;
    }

    public LiveData<String> getDataGroupState() {
        return dataGroupState;
    }

    public LiveData<Integer> getProgressState() {
        return progressState;
    }

    public LiveData<DocumentReaderResults> getFinishReadingState() {
        return finishReadingState;
    }

    public LiveData<RfidProcessState> getRfidProcessState() {
        return rfidProcessState;
    }

    public LiveData<Boolean> getRfidTimeoutState() {
        return rfidTimeoutState;
    }

    public IUniversalNfcTag getNfcTag() {
        return SyncManager.getInstance().getNfcTag();
    }

    public void setNfcTag(IUniversalNfcTag nfcTag) {
        SyncManager.getInstance().setNfcTag(nfcTag);
    }

    /**
     * Uses setValue, so it must be called on the main thread. The tag is stored before the read
     * starts, so getNfcTag already returns it while the read is running.
     */
    public void readNfcTag(IUniversalNfcTag nfcTag) {
        setNfcTag(nfcTag);
        readingState.setValue(true);
        DocumentReader.Instance().readRFID(nfcTag, this::onRfidCompleted);
    }

    /**
     * Drops the last reading's states before another attempt.
     */
    public void clearState() {
        // dataGroupState and rfidTimeoutState are not reset here, so the last data group name and
        // any timeout that fired stay visible.
        readingState.setValue(null);
        progressState.setValue(null);
        finishReadingState.setValue(null);
        rfidProcessState.setValue(null);
    }

    private void onRfidCompleted(int action, DocumentReaderResults results, DocumentReaderException error) {
        // Action 5 is a progress notification, and this branch reads results without a null check.
        // For example, a notification with code 14 shows "DG14", and its value becomes the
        // progress.
        if (action == 5) {
            DocumentReaderNotification notification = results.documentReaderNotification;
            dataGroupState.setValue("DG" + notification.code);
            progressState.setValue(notification.value);
        } else if (results != null && (action == 1 || action == 3)) {
            if (action == 1) {
                handler.removeCallbacks(timeout);
            }
            readingState.setValue(false);
            finishReadingState.setValue(results);
        }
        // Set after the specific states above, so an observer of this value finds those states
        // already updated.
        rfidProcessState.setValue(new RfidProcessState(action, results, error));
    }

    @Override
    protected void onCleared() {
        // Removes a pending timeout, so it cannot set rfidTimeoutState after the screen's view
        // model is gone.
        handler.removeCallbacks(timeout);
    }
}
