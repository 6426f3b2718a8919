package com.alrefen.imcreader.callbacks;

import android.graphics.Bitmap;

import com.alrefen.imcreader.data.ImageParams;

/**
 * Receives a decoded image together with the params it was decoded for, so the receiver can place
 * it. The bitmap is null when decoding failed.
 */
public interface BitmapCallbackInterface {

    public void returnBitmap(Bitmap bitmap, ImageParams imageParams);
}
