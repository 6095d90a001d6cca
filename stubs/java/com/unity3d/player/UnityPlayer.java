/*
 * Stand-in for the Unity engine's player view, which is not here. A FrameLayout holding the
 * SurfaceView the engine would render into; lifecycle and focus calls and UnitySendMessage are
 * logged under the tag "UnityPlayer" instead of driving an engine.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;
import android.view.SurfaceView;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
    private static final String TAG = "UnityPlayer";
    public static Activity currentActivity;
    private final SurfaceView mSurfaceView;

    public UnityPlayer(Activity activity) {
        super(activity);
        currentActivity = activity;
        mSurfaceView = new SurfaceView(activity);
        addView(mSurfaceView);
    }

    public SurfaceView getSurfaceView() {
        return mSurfaceView;
    }

    public void onStart() {
        Log.i(TAG, "onStart");
    }

    public void onStop() {
        Log.i(TAG, "onStop");
    }

    public void onPause() {
        Log.i(TAG, "onPause");
    }

    public void onResume() {
        Log.i(TAG, "onResume");
    }

    public void windowFocusChanged(boolean hasFocus) {
        Log.i(TAG, "windowFocusChanged(" + hasFocus + ")");
    }

    public static void UnitySendMessage(String object, String method, String value) {
        Log.i(TAG, object + "." + method + "(" + value + ")");
    }
}
