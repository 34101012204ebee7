package com.ralvirex.driverapp.interfaces;

import android.graphics.Bitmap;

/**
 * Receives the Bitmap that an image intent produced.
 */
public interface ImageIntentCallback {
    void onImageReceived(Bitmap bitmap);
}
