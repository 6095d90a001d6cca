/*
 * SurfaceHolder callback that forwards each surface lifecycle event, with the holder's Surface, to
 * a matching native method tagged with the handle given at construction. Unlike GlassesDisplay's
 * own callback, it also passes on format and size changes. The Context argument is accepted but
 * not kept.
 */
package com.beltetec.sdk.display;

import android.content.Context;
import android.view.Surface;
import android.view.SurfaceHolder;

public class SurfaceListener implements SurfaceHolder.Callback{
    private long mNativeHandle;
    private String Tag = "NRGlassesDisplay";
    public SurfaceListener(Context context, long nativeHandle){
        mNativeHandle = nativeHandle;
    }
    public native int nativeOnSufaceCreated(long handle, Surface surface);
    public native int nativeOnSurfaceChanged(long handle, Surface surface, int format, int width, int height);
    public native int nativeOnSurfaceDestroyed(long handle, Surface surface);

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        nativeOnSufaceCreated(mNativeHandle, surfaceHolder.getSurface());
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        // Android calls surfaceChanged at least once after surfaceCreated, so this is where native
        // code first learns the surface's width and height.
        nativeOnSurfaceChanged(mNativeHandle, surfaceHolder.getSurface(), format, width,height);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {    
        nativeOnSurfaceDestroyed(mNativeHandle, surfaceHolder.getSurface());
    }
}
