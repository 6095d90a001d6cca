/*
 * Wraps a full-screen FrameLayout and a SurfaceView created on the given Activity, and reports the
 * view's surface creation and destruction to native code together with the handle stored at
 * construction. The start and stop requests run nativeRunOnGlassesDisplay on the main thread,
 * either at once or after a delay. Each passes the handle given to that call rather than the
 * stored one, and a null view.
 */
package com.beltetec.sdk.display;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

public class GlassesDisplay {
    private String Tag = "NRGlassesDisplay";
    private SurfaceView mMainSurfaceView;
    private FrameLayout frameLayout;

    private long mNativeHandle;
    private Activity mActivity;

    public GlassesDisplay(Activity activity, long nativeHandle){
        mActivity = activity;
        mNativeHandle = nativeHandle;

        frameLayout = new FrameLayout(mActivity);
        frameLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        mMainSurfaceView = new SurfaceView(mActivity);
        SurfaceHolder holder = mMainSurfaceView.getHolder();
        // The callback is added before the view is attached anywhere, so it sees the first
        // surfaceCreated. surfaceChanged is left empty, so size and format changes never reach
        // native code from this view.
        holder.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                nativeOnControllerSufaceCreate(mNativeHandle, holder.getSurface());
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int f, int w, int h) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                nativeOnControllerSufaceDestroy(mNativeHandle, holder.getSurface());
            }
        });

    }
    public native int nativeOnControllerSufaceCreate(long handle, Surface surface);
    public native int nativeOnControllerSufaceDestroy(long handle,Surface surface);
    public native int nativeRunOnGlassesDisplay(long handle, View checkView);

    public SurfaceView getSurfaceView() {
        return mMainSurfaceView;
    }
    public FrameLayout getFrameLayout(){
        return frameLayout;
    }
    public void startDisplay(final long handle){
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // runOnUiThread runs this at once if called on the UI thread, or posts it
                // otherwise. The native return code is only logged, never returned to the caller.
                int ret = nativeRunOnGlassesDisplay(handle,null);
                Log.d(Tag, "startDisplay: "+ret);
            }
        });
    }
    public void startDisplayDelay(final long handle, long delayMs){
        // The Handler is bound to the main looper, so the delayed call runs on the UI thread just
        // as startDisplay does. delayMs counts from the moment of posting.
        Handler handler = new Handler(mActivity.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                int ret = nativeRunOnGlassesDisplay(handle,null);
                Log.d(Tag, "startDisplayDelay: "+ret);
            }
        }, delayMs);
    }

    public void stopDisplay(final long handle){
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int ret = nativeRunOnGlassesDisplay(handle,null);
                Log.d(Tag, "stopDisplay: "+ret);
            }
        });
    }
}
