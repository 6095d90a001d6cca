/*
 * Forwards each ImageReader image-available callback straight to a native method, passing the
 * reader and the two long values given at construction.
 */
package com.beltetec.chameleon;

import android.media.ImageReader;

public class ImageListener implements ImageReader.OnImageAvailableListener {
    private long nativeHandle;
    private long userData;

    public ImageListener(long nativeHandle, long userData) {
        this.nativeHandle = nativeHandle;
        this.userData = userData;
    }

    @Override
    public void onImageAvailable(ImageReader reader) {
        nativeOnImageAvailale(nativeHandle, userData, reader);
    }

    private native void nativeOnImageAvailale(long nativeHandle, long userData, ImageReader reader);
}
