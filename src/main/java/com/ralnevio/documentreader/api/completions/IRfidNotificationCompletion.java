package com.ralnevio.documentreader.api.completions;

import android.os.Bundle;

public interface IRfidNotificationCompletion {
    /**
     * @param notification 1 a tag was received, 2 an error with a retry pending
     * @param value        for 2, "rfid.error.code" holds the RFID result
     */
    void onRfidNotification(int notification, Bundle value);
}
