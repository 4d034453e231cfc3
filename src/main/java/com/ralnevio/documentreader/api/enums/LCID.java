/*
 * Maps locale codes of text fields to localized names. Only LATIN has a string of its own, and any
 * other code gets the shared unknown string.
 */
package com.ralnevio.documentreader.api.enums;

import android.content.Context;

import com.ralnevio.documentreader.api.R;

/**
 * Locales of text fields; 0 is the default, Latin.
 */
public class LCID {
    public static final int LATIN = 0;

    public static String getTranslation(Context context, int value) {
        switch (value) {
            case LATIN:
                return context.getString(R.string.reg_lcid_latin);
            default:
                return context.getString(R.string.reg_unknown);
        }
    }
}
