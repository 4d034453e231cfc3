package com.ralnevio.documentreader.api.utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.tech.IsoDep;
import android.os.Build;

import com.ralnevio.documentreader.api.enums.eRFID_ErrorCodes;

public class NfcUtil {

    /**
     * Routes ACTION_TECH_DISCOVERED for IsoDep tags to the activity's onNewIntent while it is in
     * the foreground.
     */
    public static void setupForegroundDispatch(Activity activity, NfcAdapter adapter) {
        Intent intent = new Intent(activity, activity.getClass());
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The system fills in the tag, so the intent must stay mutable.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
        PendingIntent pendingIntent = PendingIntent.getActivity(activity, 0, intent, flags);
        IntentFilter[] filters = {new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED)};
        String[][] techLists = {{IsoDep.class.getName()}};
        adapter.enableForegroundDispatch(activity, pendingIntent, filters, techLists);
    }

    public static void stopForegroundDispatch(Activity activity, NfcAdapter adapter) {
        adapter.disableForegroundDispatch(activity);
    }

    /**
     * @return true for the RFID results that another attempt can cure
     */
    public static boolean isRestartRfidErrorCode(int code) {
        return code == eRFID_ErrorCodes.RFID_ERROR_CHIP_LOST;
    }
}
