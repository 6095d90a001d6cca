/*
 * Reports DisplayManager events to a single native method, passing the display id and a type code.
 * The code is 1 for an added display, 2 for a removed one and 3 for a changed one.
 */
package com.beltetec.sdk.display;

import android.hardware.display.DisplayManager;

public class PrimaryDisplayListener implements DisplayManager.DisplayListener{
    private long mNativeHandle;

    public PrimaryDisplayListener(long nativeHandle){
        mNativeHandle = nativeHandle;
    }

    public native int nativePrimaryDisplayEvent(long handle, int id, int type);

    @Override
    public void onDisplayAdded(int id) {
        nativePrimaryDisplayEvent(mNativeHandle, id,1);
    }

    @Override
    public void onDisplayRemoved(int id) {
        nativePrimaryDisplayEvent(mNativeHandle, id,2);
    }

    @Override
    public void onDisplayChanged(int id) {
        nativePrimaryDisplayEvent(mNativeHandle, id,3);

    }

}
