/*
 * Pairs one bitmap with its own ImageInputParam, so several images can carry different sizes or
 * formats. Both values are fixed at construction and only read afterwards.
 */
package com.ralnevio.documentreader.api.params;

import android.graphics.Bitmap;

/**
 * One image of recognizeImages, with its own input parameters.
 */
public class ImageInputData {
    private final Bitmap bitmap;
    private final ImageInputParam imageInputParam;

    public ImageInputData(Bitmap bitmap, ImageInputParam imageInputParam) {
        this.bitmap = bitmap;
        this.imageInputParam = imageInputParam;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public ImageInputParam getImageInputParam() {
        return imageInputParam;
    }
}
