package com.ralnevio.common.utils;

import android.util.Log;

/**
 * The SDK's log. Nothing is written unless isEnableLog is on, which setEnableCoreLogs switches
 * together with the core's own logging.
 */
public class RegulaLog {
    private static final String TAG = "DocumentReader";

    public static boolean isEnableLog = false;

    public static void d(String message) {
        if (isEnableLog) {
            Log.d(TAG, String.valueOf(message));
        }
    }

    public static void d(Throwable throwable) {
        if (isEnableLog) {
            Log.d(TAG, String.valueOf(throwable.getMessage()), throwable);
        }
    }

    public static void e(String message) {
        if (isEnableLog) {
            Log.e(TAG, String.valueOf(message));
        }
    }

    public static void e(Throwable throwable) {
        if (isEnableLog) {
            Log.e(TAG, String.valueOf(throwable.getMessage()), throwable);
        }
    }
}
