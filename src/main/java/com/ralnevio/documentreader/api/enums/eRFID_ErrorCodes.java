package com.ralnevio.documentreader.api.enums;

import android.content.Context;

import com.ralnevio.documentreader.api.R;

/**
 * Results of RFID reading.
 */
public class eRFID_ErrorCodes {
    public static final int RFID_ERROR_NO_ERROR = 1;
    /**
     * The chip stopped answering; another attempt can cure it.
     */
    public static final int RFID_ERROR_CHIP_LOST = 2;
    /**
     * The chip refused the selection of the eMRTD application.
     */
    public static final int RFID_ERROR_APPLICATION_SELECTION_FAILED = 3;

    public static String getTranslation(Context context, int value) {
        switch (value) {
            case RFID_ERROR_NO_ERROR:
                return context.getString(R.string.reg_rfid_error_no_error);
            case RFID_ERROR_CHIP_LOST:
                return context.getString(R.string.reg_rfid_error_chip_lost);
            case RFID_ERROR_APPLICATION_SELECTION_FAILED:
                return context.getString(R.string.reg_rfid_error_application_selection_failed);
            default:
                return context.getString(R.string.reg_unknown);
        }
    }
}
