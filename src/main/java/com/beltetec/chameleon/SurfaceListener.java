/*
 * Forwards each SurfaceTexture frame-available callback straight to a native method, passing the
 * texture and the two long values given at construction.
 */
package com.beltetec.chameleon;

import android.graphics.SurfaceTexture;

public class SurfaceListener implements SurfaceTexture.OnFrameAvailableListener {
    private long nativeHandle;
    private long userData;

    public SurfaceListener(long nativeHandle, long userData) {
        this.nativeHandle = nativeHandle;
        this.userData = userData;
    }

    @Override
    public void onFrameAvailable(SurfaceTexture texture) {
        nativeOnSurfaceFrameAvailale(nativeHandle, userData, texture);
    }

    private native void nativeOnSurfaceFrameAvailale(long nativeHandle, long userData, SurfaceTexture texture);
}
