/*
 * Forwards a dialog's show and cancel events to native code, tagged with the handle given at
 * construction; the DialogInterface itself is not passed on.
 */
package com.beltetec.sdk.display;

import android.content.DialogInterface;

public class GlassesListener implements DialogInterface.OnCancelListener, DialogInterface.OnShowListener {
    private long mNativeHandle;

    public GlassesListener(long nativeHandle){
        mNativeHandle = nativeHandle;
    }

    public native int nativeGlassesDisplayOnShow(long handle);
    public native int nativeGlassesDisplayOnCancel(long handle);

    @Override
    public void onShow(DialogInterface dialog) {
        nativeGlassesDisplayOnShow(mNativeHandle);
    }

    /**
     * Called only for a cancel, not for other kinds of dismissal.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        nativeGlassesDisplayOnCancel(mNativeHandle);

    }

}
