/*
 * Maps text field type codes to localized labels. FT_ISSUING_STATE_CODE has its own string, and
 * every other value falls back to the shared unknown label.
 */
package com.ralnevio.documentreader.api.enums;

import android.content.Context;

import com.ralnevio.documentreader.api.R;

/**
 * Types of text fields.
 */
public class eVisualFieldType {
    public static final int FT_ISSUING_STATE_CODE = 1;

    public static String getTranslation(Context context, int value) {
        switch (value) {
            case FT_ISSUING_STATE_CODE:
                return context.getString(R.string.reg_ft_issuing_state_code);
            default:
                return context.getString(R.string.reg_unknown);
        }
    }
}
