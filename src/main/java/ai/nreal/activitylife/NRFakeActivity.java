/*
 * An Activity with a fixed layout that drives the shared UnityPlayer held by NRXRApp from its own
 * lifecycle. onStart and onStop start and stop the player through NRUtility's reflection helpers,
 * while onPause and onResume pause and resume it only when the activity's display passes NRXRApp's
 * display check or no display is known. Stop and pause also need NRXRApp.PauseByFakeActivity() to
 * return true, which resume and start do not consult. Every path first calls
 * ensureUnityInitialized, which fetches the player lazily and skips the step if it is still null.
 * Focus changes are sent to the player around pause and resume and also reported to NRXRApp.
 */
package ai.nreal.activitylife;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;

import com.unity3d.player.UnityPlayer;

/**
 * 转发自身的生命周期（onStart/onStop/onPause/onResume）给共享的UnityPlayer
 */
public class NRFakeActivity extends Activity {
    static String TAG = NRFakeActivity.class.getSimpleName();
    protected UnityPlayer mUnityPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature has to be called before setContentView adds the content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nrfake);
        // May still be null here; ensureUnityInitialized tries to fetch it again in each later
        // lifecycle step.
        mUnityPlayer = NRXRApp.getInstance().getUnityPlayer();
    }

    @Override
    protected void onDestroy() {
        Log.i(TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        Log.i(TAG, "onStop");
        super.onStop();

        // 自身不可见后要保证mUnityPlayer也正常暂停，消息暂停
        final boolean doPause = NRXRApp.getInstance().PauseByFakeActivity();
        // PauseByFakeActivity is called before this check, so it runs even when no player is
        // available.
        if(ensureUnityInitialized() && doPause) {
            Log.i(TAG,"onStop: mUnityPlayer pause");
            NRUtility.stopUnityPlayer(mUnityPlayer);
            Log.i(TAG,"onStop: mUnityPlayer paused");
        }

        Log.i(TAG, "onStoped");
    }

    @Override
    protected void onStart() {
        Log.i(TAG, "onStart");
        super.onStart();

        // mUnityPlayer也要恢复消息处理
        Log.i(TAG,"onStart: mUnityPlayer resume");
        if(ensureUnityInitialized()) {
            NRUtility.startUnityPlayer(mUnityPlayer);
        }
        Log.i(TAG,"onStart: mUnityPlayer resumed");
    }

    @Override
    protected void onPause() {
        boolean doPause = true;
        final Display display = getDisplay();
        // Defaults to true, so when getDisplay() returns null the player is treated as being on
        // the XR display.
        boolean isXRDisplay = true;
        if(display != null) {
            isXRDisplay = NRXRApp.isNrealDisplay(display, true);
        }

        // 转发app生命周期变化给mUnityPlayer组织逻辑
        doPause = doPause && NRXRApp.getInstance().PauseByFakeActivity();
        Log.i(TAG, "onPause: isXRDisplay="+isXRDisplay+", doPause="+doPause);

        super.onPause();

        if(ensureUnityInitialized() && doPause) {
            if(isXRDisplay){
                Log.i(TAG,"onPause: mUnityPlayer pause");
                // 自身不可见后要保证mUnityPlayer也正常暂停，消息暂停
                NRUtility.pauseUnityPlayer(mUnityPlayer);
                Log.i(TAG,"onPause: mUnityPlayer paused");
                // Focus loss is sent after the pause, so the player sees paused first, then
                // unfocused.
                mUnityPlayer.windowFocusChanged(false);
                Log.i(TAG,"onPause: mUnityPlayer windowFocusChanged");
            }
        }

        Log.i(TAG, "onPaused: isXRDisplay="+isXRDisplay);
    }

    @Override
    protected void onResume() {
        final Display display = getDisplay();
        boolean isXRDisplay = true;
        if(display != null) {
            isXRDisplay = NRXRApp.isNrealDisplay(display, true);
        }
        Log.i(TAG, "onResume: isXRDisplay="+isXRDisplay);
        super.onResume();

        // 等待activity做一些初始化动作
        try {
            // This sleep and the one below run on the thread delivering onResume, holding it for
            // about 1050 ms before focus reaches the player.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Resume checks only the display, not PauseByFakeActivity, so the player is resumed even
        // when onPause skipped pausing it.
        if(ensureUnityInitialized() && isXRDisplay) {
            // mUnityPlayer也要恢复消息处理
            Log.i(TAG,"onResume: mUnityPlayer resume");
            NRUtility.resumeUnityPlayer(mUnityPlayer);
            Log.i(TAG,"onResume: mUnityPlayer resumed");
        }

        // 等待activity真正resumed，真实获取激活到前台
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if(ensureUnityInitialized() && isXRDisplay) {
            mUnityPlayer.windowFocusChanged(true);
            Log.i(TAG,"onResume: mUnityPlayer windowFocusChanged");
        }

        Log.i(TAG, "onResumed: isXRDisplay="+isXRDisplay);
    }

    @Override
    public void onTopResumedActivityChanged(boolean isTopResumedActivity) {
        Log.i(TAG, "onTopResumedActivityChanged: hasWindowFocus="+hasWindowFocus()+", isTopResumedActivity="+isTopResumedActivity);
        super.onTopResumedActivityChanged(isTopResumedActivity);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        Log.i(TAG, "onWindowFocusChanged: "+hasFocus);
        super.onWindowFocusChanged(hasFocus);
        // Lets NRXRApp react to this activity's focus changes after the framework has handled
        // them.
        NRXRApp.getInstance().onWindowFocusChangedForActivity(this, hasFocus);
    }

    /**
     * Caches the player on first success and returns whether one is available now.
     */
    private boolean ensureUnityInitialized() {
        if(mUnityPlayer == null) {
            mUnityPlayer = NRXRApp.getInstance().getUnityPlayer();
        }
        return (mUnityPlayer != null);
    }

    @Override
    public void onBackPressed() {
        Log.i(TAG, "OnBackPressed");
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        return super.dispatchTouchEvent(event);
    }
}
