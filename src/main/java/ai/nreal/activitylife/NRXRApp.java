/*
 * Keeps a Unity activity running on the phone's default display while a companion fake activity
 * sits on a glasses display, driven by the app's activity lifecycle callbacks and by display
 * events. init reads manifest metadata to decide multi-resume mode, then registers this object for
 * lifecycle callbacks and a display listener. When the Unity activity resumes, the fake activity
 * is launched on a glasses display, or on the first one added, and the Unity activity is finished
 * if none is used within 5 seconds. When that display is removed, the fake activity moves to a
 * private virtual display if a dynamic switch was announced within 3 seconds and the glasses are
 * still on USB; otherwise it is finished. Resume and pause flags decide whether the Unity content
 * view is moved into the fake activity as a floating control view. Static helpers act on the
 * shared instance, and the process exits once neither the Unity nor the fake activity is alive.
 */
package ai.nreal.activitylife;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityOptions;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.ImageReader;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;

import com.unity3d.player.UnityPlayer;
import com.beltetec.glassesdisplayplugevent.GlassesInitSetting;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Arrays;

/**
 * Shared coordinator: the constructor overwrites INSTANCE, so the most recently constructed object
 * is the one that getInstance and every static helper operate on.
 */
public class NRXRApp implements Application.ActivityLifecycleCallbacks {
    private static final String TAG = "NRXRApp";
    /**
     * Manifest meta-data key; when it reads true, init forces multi-resume mode off after
     * everything else has been decided.
     */
    private static String KEY_XREAL_DEBUG_NO_MULTIRESUME = "com.beltetec.debug.noMultiResume";
    /**
     * Manifest meta-data key; when true, the app counts as an entry app, which on its own turns
     * multi-resume mode on.
     */
    private static String KEY_XREAL_ENTRY = "com.beltetec.entry";
    /**
     * Manifest meta-data key naming the Unity activity; its value is compared with
     * getLocalClassName and used as the launch component.
     */
    private static String KEY_XREAL_MAIN_ACTIVITY = "com.beltetec.mainActivity";
    /**
     * Manifest meta-data key read only by getUnityVersion, which falls back to 2021.
     */
    private static String KEY_XREAL_UNITY_VERSION = "com.beltetec.unity.version";
    private static final int REQUEST = 1;
    /**
     * volatile so the double-checked locking in getInstance sees a fully built instance.
     */
    private static volatile NRXRApp INSTANCE = null;
    /**
     * Gates the overlay permission request, the floating manager, the fake activity launch, focus
     * handling and the control view; it is decided once in init.
     */
    private boolean mMultiResumeMode = false;
    private String mMainActivityName = defaultMainActivityName;
    /**
     * Set to true only by tryFinishFakeActivity and never cleared here; once set, a resumed Unity
     * activity no longer starts the fake activity, and destroying the fake activity also finishes
     * the Unity activity.
     */
    private boolean mIsQuiting = false;//是否执行退出动作
    /**
     * Set through setControllerDisplayMode; the value 2 hides the moved content view each time it
     * is bound into the fake activity.
     */
    private int mControllerDisplayMode = 0;
    /**
     * The activity passed to init; it is replaced on every init call, even after initialization is
     * done, and is used as the context for launches and system services.
     */
    private Activity mContext = null;
    private boolean mInitialized = false;
    private Activity mEntryActivity = null;
    private Activity mUnityActivity = null;
    private Activity mFakeActivity = null;
    private Activity mShadowActivity = null;
    /**
     * Latches true the first time a glasses display listener launches the fake activity; the
     * 5-second timeout checks it before finishing the Unity activity.
     */
    private boolean mIsActivityStartedOnDPAdded = false;
    private boolean mIsUnityActivityResumed = false;
    private boolean mIsFakeActivityResumed = false;
    /**
     * Task id of the resumed Unity activity, used to bring its task forward; reset to 0 when the
     * Unity activity pauses.
     */
    private int mUnityActivityTaskId = 0;
    private DisplayManager mDisplayManager;
    /**
     * Display id of the last launch allowed by startActivityOnDisplay; the main display listener
     * ignores removal of any other display and re-adding of this one.
     */
    private int mDisplayId = 0;
    private static String defaultMainActivityName = "ai.nreal.activitylife.UnityPlayerActivity";
    private static int defaultUnityVersion = 2021;
    private Intent mPendingUnityIntent = null;
    private VirtualDisplay mVirtualDisplay = null;
    private ImageReader mImageReader = null;
    private boolean mSupportDPSwitch = false;
    /**
     * Time of the last broadcastDynamicSwitchDP. For example, a broadcast at 10000 ms and a
     * display removal at 12500 ms gives 2500 < 3000, so the fake activity moves to the virtual
     * display; a removal at 13000 ms gives 3000, so it is finished instead.
     */
    private long mSupportDPSwitchTimeStamp = 0;
    static long kSupportDPSwitchDuration = 3 * 1000;
    private UnityPlayer mUnityPlayer;
    private FloatingManager mFloatingManager;
    /**
     * Compared with getLocalClassName to recognise the fake activity and used as the component
     * when launching it.
     */
    private static String nrFakeActivityName = "ai.nreal.activitylife.NRFakeActivity";

    private IXRDisplayListener mXRDisplayListener;

    public NRXRApp() {
        INSTANCE = this;
    }

    /**
     * 限制假Activity帧循环
     */
    public boolean PauseByFakeActivity() {
        // Returns false only when a quit has started and the Unity activity is resumed at the same
        // time; in every other case it returns true.
        return !mIsQuiting || !mIsUnityActivityResumed;
    }

    /**
     * Must run before any method that uses mDisplayManager or the multi-resume flag; a repeat call
     * only swaps mContext and returns.
     */
    public void init(Activity context) {
        mContext = context;
        if (mInitialized) {
            return;
        }

        // The glasses plugin is initialised first because findNrealDisplay, a few lines below,
        // asks it to classify each display.
        GlassesInitSetting.getInstance().init(mContext);
        mDisplayManager = (DisplayManager) mContext.getSystemService(Context.DISPLAY_SERVICE);

        boolean entryApp = isEntryApp();
        boolean debugClose = isDebugNoneMultiResume();
        mMainActivityName = getEntryActivity();
        // Multi-resume is on when the manifest marks this as an entry app or when a glasses
        // display is already connected at init time.
        mMultiResumeMode = entryApp || findNrealDisplay(true) != null;

        if (debugClose) {
            mMultiResumeMode = false;
        }

        Log.i(TAG, "onCreate: pacakge=" + mContext.getPackageName() + ", isEntryApp=" + entryApp + ", multiResumeMode="
                + mMultiResumeMode + ", debugClose="
                + debugClose + ", mainActivity=" + mMainActivityName);

        // Registered on the Application, so callbacks arrive for every activity of the app, not
        // only for the one passed in.
        mContext.getApplication().registerActivityLifecycleCallbacks(this);
        // Register display listener
        mDisplayManager.registerDisplayListener(new DisplayManager.DisplayListener() {
            @Override
            public void onDisplayAdded(int displayId) {
                Log.i(TAG, "onDisplayAdded: " + displayId + ", displayId: " + mDisplayId);
                Display display = mDisplayManager.getDisplay(displayId);
                if (display == null) {
                    return;
                }
                // Reacts only when a fake activity exists, the new display is a glasses display
                // and it is not the display already in use; the fake activity's own intent is
                // relaunched there.
                if (mFakeActivity != null && isNrealDisplay(display, true) && displayId != mDisplayId) {
                    if (mXRDisplayListener != null) {
                        mXRDisplayListener.onXRDisplayAdded(displayId, display.getWidth(), display.getHeight());
                    }
                    // startActivity
                    Intent taskIntent = mFakeActivity.getIntent();

                    startActivityOnDisplay(display, taskIntent);

                    // Runs whether or not the launch was allowed, so any virtual display holding
                    // the fake activity is released.
                    destroyVirtualDisplay();
                }
            }

            @Override
            public void onDisplayRemoved(int displayId) {
                Log.i(TAG, "onDisplayRemoved: " + displayId + ", displayId: " + mDisplayId);
                if (mFakeActivity == null) {
                    return;
                }
                // Only the removal of the display the fake activity was last launched onto is
                // handled.
                if (displayId != mDisplayId) {
                    return;
                }

                if (mXRDisplayListener != null) {
                    mXRDisplayListener.onXRDisplayRemoved(displayId);
                }

                // Together with the announced switch and the 3-second window, a live USB
                // connection decides between parking on a virtual display and quitting.
                boolean isXRUSBConnected = NRUtility.isXRGlassesUSBConnected(NRXRApp.this.mContext);
                long currentTime = System.currentTimeMillis();
                boolean timeValid = currentTime - mSupportDPSwitchTimeStamp < kSupportDPSwitchDuration;
                Log.i(TAG, "onDisplayRemoved: " + displayId + ", displayId: " + mDisplayId + ", supportDPSwitch: "
                        + mSupportDPSwitch + ", isXRUSBConnected: " + isXRUSBConnected + ", timeValid: " + timeValid);
                if (mSupportDPSwitch && isXRUSBConnected && timeValid) {
                    // create virtualDisplay
                    moveToVirtualDisplay();
                } else {
                    // This also sets the quitting flag, so the fake activity's destruction then
                    // finishes the Unity activity.
                    tryFinishFakeActivity();
                }
            }

            @Override
            public void onDisplayChanged(int displayId) {
            }
        }, null);

        mInitialized = true;
    }

    /**
     * Double-checked locking: a second null check inside the lock stops two threads from both
     * creating an instance.
     */
    public static NRXRApp getInstance() {
        if (INSTANCE == null) {
            synchronized (NRXRApp.class) {
                if (INSTANCE == null) {
                    INSTANCE = new NRXRApp();
                }
            }
        }
        return INSTANCE;
    }

    UnityPlayer getUnityPlayer() {
        return mUnityPlayer;
    }

    boolean isNRXRActivity(Activity activity) {
        return activity instanceof NRXRActivity;
    }

    boolean isNRShadowActivity(Activity activity) {
        return activity instanceof NRShadowActivity;
    }

    boolean isNRFakeActivity(Activity activity) {
        // Matched by local class name, not by type as for the entry and shadow activities.
        return activity.getLocalClassName().equals(nrFakeActivityName);
    }

    boolean isUnityActivity(Activity activity) {
        // Uses the name from manifest metadata, or the default, as read in init.
        return activity.getLocalClassName().equals(mMainActivityName);
    }

    boolean isEntryApp() {
        // Falls back to false when the key or the metadata bundle is missing.
        return getMeta(mContext, mContext.getPackageName(), KEY_XREAL_ENTRY, false);
    }

    String getEntryActivity() {
        return getMeta(mContext, mContext.getPackageName(), KEY_XREAL_MAIN_ACTIVITY, defaultMainActivityName);
    }

    boolean isDebugNoneMultiResume() {
        return getMeta(mContext, mContext.getPackageName(), KEY_XREAL_DEBUG_NO_MULTIRESUME, false);
    }

    int getUnityVersion() {
        return getMeta(mContext, mContext.getPackageName(), KEY_XREAL_UNITY_VERSION, defaultUnityVersion);
    }

    /**
     * Shadow and fake activities are recorded at creation so that they are known before they
     * start; they are recorded again on start.
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        String message = "onActivityCreated: " + activity.getLocalClassName() + ", destroyed=" + activity.isDestroyed() + ", isFinishing=" + activity.isFinishing();
        Log.i(TAG, message + ", displayId=" + activity.getDisplay().getDisplayId());

        if (isNRShadowActivity(activity)) {
            mShadowActivity = activity;
        } else if (isNRFakeActivity(activity)) {
            mFakeActivity = activity;
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        String message = "onActivityStarted: " + activity.getLocalClassName() + ", destroyed=" + activity.isDestroyed() + ", isFinishing=" + activity.isFinishing();
        Log.i(TAG, message + ", displayId=" + activity.getDisplay().getDisplayId());

        // The entry activity is recorded on start and cleared on destroy; it is the one that can
        // request overlay permission.
        if (isNRXRActivity(activity)) {
            mEntryActivity = activity;
        } else if (isUnityActivity(activity)) {
            mUnityActivity = activity;

            try {
                // The field is looked up from the Unity activity's own class up through its
                // superclasses. On failure mUnityPlayer keeps its previous value, and
                // floating-view binding returns early while it is null.
                Class<?> unityClass = activity.getClass();
                // Stops at the first class that declares mUnityPlayer; if none does, the walk ends
                // at Object and getDeclaredField throws, which the catch logs.
                while (unityClass.getSuperclass() != null && Arrays.stream(unityClass.getDeclaredFields())
                        .noneMatch(f -> f.getName().equals("mUnityPlayer"))) {
                    unityClass = unityClass.getSuperclass();
                }
                Field fieldUnityPlayer = unityClass.getDeclaredField("mUnityPlayer");
                fieldUnityPlayer.setAccessible(true);
                mUnityPlayer = (UnityPlayer) fieldUnityPlayer.get(mUnityActivity);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
                e.printStackTrace();
            }
        } else if (isNRShadowActivity(activity)) {
            mShadowActivity = activity;
        } else if (isNRFakeActivity(activity)) {
            mFakeActivity = activity;
        }
    }

    /**
     * In multi-resume mode the Unity activity waits for overlay permission: the entry activity is
     * asked to request it and the intent is kept until onGrantDrawOverlay sees the grant.
     */
    public void startUnityActivity(Intent in) {
        if (mMultiResumeMode && !Settings.canDrawOverlays(mContext)) {
            NRXRActivity nrxrActivity = (NRXRActivity) mEntryActivity;
            nrxrActivity.requestDrawOverlay();
            mPendingUnityIntent = in;
        } else {
            startUnityActivityInternal(in);
        }
    }

    private void startUnityActivityInternal(Intent in) {
        // The floating manager is created once, lazily, and only in multi-resume mode;
        // refreshControlView does nothing until it exists.
        if (mMultiResumeMode && mFloatingManager == null) {
            mFloatingManager = FloatingManager.getInstance();
            mFloatingManager.init(mContext);
            mFloatingManager.setFloatingViewProxy(new NRDefaultFloatingViewProxy(mContext));
        }

        // The caller's intent is retargeted at the Unity activity, so it is the same object that
        // gets launched.
        in.setComponent(new ComponentName(mContext.getPackageName(), mMainActivityName));
        in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Tells the Unity activity which mode was chosen in init.
        in.putExtra("multiResumeMode", mMultiResumeMode);

        ActivityOptions options = ActivityOptions.makeBasic();
        // The Unity activity is always launched on the default display; only the fake activity
        // goes to the glasses.
        options.setLaunchDisplayId(Display.DEFAULT_DISPLAY);

        mContext.startActivity(in, options.toBundle());
    }

    @Override
    public void onActivityResumed(Activity activity) {
        String message = "onActivityResumed: " + activity.getLocalClassName() + ", destroyed=" + activity.isDestroyed() + ", isFinishing=" + activity.isFinishing();
        Log.i(TAG, message + ", displayId=" + activity.getDisplay().getDisplayId());

        if (isNRXRActivity(activity)) {
            // Launches the Unity activity only if it is not already resumed and no launch is
            // waiting for permission, so resuming the entry activity again does not launch it
            // twice.
            if (!mIsUnityActivityResumed && mPendingUnityIntent == null) {
                Intent data = activity.getIntent();
                Intent param = (Intent) data.getParcelableExtra("android.intent.extra.INTENT");
                String common_params = data.getStringExtra("common_service_params");
                Intent in = new Intent();
                in.putExtra("common_service_params", common_params);
                in.putExtra("android.intent.extra.INTENT", param);
                // The entry activity's own intent, with its extras, is what gets forwarded to the
                // Unity activity.
                startUnityActivity(data);
            }
        } else if (isUnityActivity(activity)) {
            mIsUnityActivityResumed = true;
            // The task id is kept for onWindowFocusChangedForActivity, which moves this task to
            // the front.
            mUnityActivityTaskId = activity.getTaskId();
            refreshControlView();

            // The fake activity is started only in multi-resume mode, before any quit, and when it
            // is not already resumed.
            if (mMultiResumeMode && !mIsQuiting && !mIsFakeActivityResumed) {
                tryStartFakeActivity();
            } else {
                Log.i(TAG, "tryStartFakeActivity failed, multiResumeMode=" + mMultiResumeMode + ", isQuiting="
                        + mIsQuiting);
            }
        } else if (isNRFakeActivity(activity)) {
            // The fake activity being resumed while the Unity activity is not is the condition for
            // showing the control view.
            mIsFakeActivityResumed = true;
            refreshControlView();
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        String message = "onActivityPaused: " + activity.getLocalClassName() + ", destroyed=" + activity.isDestroyed() + ", isFinishing=" + activity.isFinishing();
        Log.i(TAG, message + ", displayId=" + activity.getDisplay().getDisplayId());
        if (isUnityActivity(activity)) {

            mIsUnityActivityResumed = false;
            // Cleared so a paused Unity task is not moved to the front.
            mUnityActivityTaskId = 0;
        } else if (isNRFakeActivity(activity)) {
            mIsFakeActivityResumed = false;
        }
    }

    /**
     * Called by the activities themselves; when the fake activity gains focus while the Unity
     * activity is resumed, the Unity task is moved back to the front.
     */
    public void onWindowFocusChangedForActivity(Activity activity, boolean hasFocus) {
        Log.i(TAG, "onWindowFocusChanged: " + activity.getLocalClassName() + ", hasFocus=" + hasFocus);

        if (!mMultiResumeMode) {
            return;
        }

        if (hasFocus) {
            if (isNRFakeActivity(activity) && mIsUnityActivityResumed) {
                // move unityActivity to front
                ActivityManager activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
                // MOVE_TASK_NO_USER_ACTION asks the system not to treat the move as a user action.
                activityManager.moveTaskToFront(mUnityActivityTaskId, ActivityManager.MOVE_TASK_NO_USER_ACTION);
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        String message = "onActivityStopped: " + activity.getLocalClassName() + ", destroyed=" + activity.isDestroyed() + ", isFinishing=" + activity.isFinishing();
        Log.i(TAG, message + ", displayId=" + activity.getDisplay().getDisplayId());
        if (isNRXRActivity(activity)) {
            // Once the Unity activity exists, the entry activity is finished as soon as it stops.
            if (mEntryActivity != null && mUnityActivity != null) {
                mEntryActivity.finish();
            }
        } else if (isUnityActivity(activity)) {
            refreshControlView();
        } else if (isNRFakeActivity(activity)) {
            refreshControlView();
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        Log.i(TAG, "onActivityDestroyed: " + activity.getLocalClassName() + ", destroyed=" + activity.isDestroyed()
                + ", isFinishing=" + activity.isFinishing());
        if (isNRXRActivity(activity)) {
            mEntryActivity = null;
        } else if (isUnityActivity(activity)) {
            mUnityActivity = null;
            // The Unity activity's destruction starts a quit and takes the fake and shadow
            // activities down with it.
            tryFinishFakeActivity();
        } else if (isNRFakeActivity(activity)) {
            mFakeActivity = null;
            // During a quit the fake activity's destruction finishes the Unity activity, closing
            // the loop started by tryFinishFakeActivity or forceKill.
            if (mIsQuiting) {
                tryFinishUnityActivity();
            }
        }

        // The process is ended when neither the fake nor the Unity activity is alive, whichever of
        // them went last.
        if (mFakeActivity == null || mFakeActivity.isDestroyed()) {
            if (mUnityActivity == null || mUnityActivity.isDestroyed()) {
                Log.i(TAG, "System exit");
                System.exit(0);
            }
        }
    }

    /**
     * Returns the first glasses display in getDisplays order, or null when there is none.
     */
    private Display findNrealDisplay(boolean log) {
        Display[] displays = mDisplayManager.getDisplays();

        Display nrDisplay = null;
        for (int i = 0; i < displays.length; i++) {
            Display display = displays[i];
            if (isNrealDisplay(display, log)) {
                nrDisplay = display;
                break;
            }
        }

        return nrDisplay;
    }

    /**
     * The glasses plugin decides which displays count; the log flag only controls logging.
     */
    public static boolean isNrealDisplay(Display display, boolean log) {
        boolean isNRDisplay = GlassesInitSetting.getInstance().isXREALDisplay(display);
        if (log) {
            Log.i(TAG, "displayId: " + display.getDisplayId() + ", isNrealDisplay: " + isNRDisplay);
        }
        return isNRDisplay;
    }

    /**
     * The fake activity gets its own task and stays out of recents; if no glasses display exists
     * yet, the launch waits for one.
     */
    private void tryStartFakeActivity() {
        Log.i(TAG, "tryStartFakeActivity");
        ComponentName fakeActivity = new ComponentName(mContext.getPackageName(), nrFakeActivityName);
        Intent intent = new Intent();
        intent.setComponent(fakeActivity);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

        Display display = findNrealDisplay(true);

        if (display == null) {
            asyncStartOnExtDisplay(intent);
        } else {
            // start on external display
            startActivityOnDisplay(display, intent);
        }
    }

    /**
     * The quit flag is set before finishing, so onActivityDestroyed for the fake activity then
     * finishes the Unity activity.
     */
    private void tryFinishFakeActivity() {
        // do quit
        mIsQuiting = true;
        // Skips activities that are already finishing or destroyed, so calling this repeatedly is
        // harmless.
        if (mFakeActivity != null && !mFakeActivity.isDestroyed() && !mFakeActivity.isFinishing()) {
            Log.i(TAG, "finish fakeActivity");
            mFakeActivity.finishAndRemoveTask();
        }
        if (mShadowActivity != null && !mShadowActivity.isDestroyed() && !mShadowActivity.isFinishing()) {
            Log.i(TAG, "finish shadowActivity");
            mShadowActivity.finishAndRemoveTask();
        }
    }

    private void tryFinishUnityActivity() {
        if (mUnityActivity != null && !mUnityActivity.isDestroyed() && !mUnityActivity.isFinishing()) {
            Log.i(TAG, "finish unityActivity");
            mUnityActivity.finish();
        }
    }

    /**
     * Created lazily and reused: a second call returns the same display until
     * destroyVirtualDisplay releases it.
     */
    private Display getOrCreateVirtualDisplay() {
        if (mVirtualDisplay == null) {
            Log.i(TAG, "createVirtualDisplay");

            // OWN_CONTENT_ONLY keeps the virtual display from mirroring other displays; it shows
            // only what is launched on it.
            int flags = DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY;
            int width = 500;
            int height = 500;
            int dpi = DisplayMetrics.DENSITY_DEVICE_STABLE;

            // The ImageReader exists only to give the virtual display a surface to render into. It
            // is kept while the display lives and closed with it.
            mImageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
            Surface surface = mImageReader.getSurface();

            mVirtualDisplay = mDisplayManager.createVirtualDisplay("XREAL Virtual Display", width, height, dpi,
                    surface, flags);

            Log.i(TAG, "createVirtualDisplay: displayId=" + mVirtualDisplay.getDisplay().getDisplayId());
        }
        return mVirtualDisplay.getDisplay();
    }

    /**
     * Does nothing when no virtual display exists; otherwise releases the display and closes its
     * ImageReader together.
     */
    private void destroyVirtualDisplay() {
        if (mVirtualDisplay != null) {
            mVirtualDisplay.release();
            mVirtualDisplay = null;
            mImageReader.close();
            mImageReader = null;
        }
    }

    /**
     * Expects mFakeActivity to be set; relaunches its intent on the virtual display, and if the
     * system refuses, the new virtual display is released right away.
     */
    private void moveToVirtualDisplay() {
        Log.i(TAG, "moveToVirtualDisplay");
        // startActivity
        Intent taskIntent = mFakeActivity.getIntent();
        Display display = getOrCreateVirtualDisplay();

        boolean succeed = startActivityOnDisplay(display, taskIntent);
        if (!succeed) {
            Log.w(TAG, "moveToVirtualDisplay failed, not allowd to start on display: " + display.toString());

            destroyVirtualDisplay();
        }
    }

    public void debugListDisplays() {
        Display[] displays = mDisplayManager.getDisplays();
        for (int i = 0; i < displays.length; i++) {
            Display display = displays[i];
            Log.i(TAG, "debugListDisplays: name=" + display.getName() + ", id=" + display.getDisplayId());
        }
    }

    /**
     * Returns false only when the system refuses the target display; with a null display it
     * launches with no display set and returns true, and mDisplayId changes only on an allowed
     * launch.
     */
    private boolean startActivityOnDisplay(Display display, Intent taskIntent) {
        ActivityOptions options = ActivityOptions.makeBasic();

        if (display != null) {
            Log.i(TAG, "startActivity on display: " + display.toString());

            ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
            // The permission check comes before the launch, so a refused display never gets a
            // start request or becomes mDisplayId.
            boolean succeed = am.isActivityStartAllowedOnDisplay(mContext, display.getDisplayId(), taskIntent);
            if (!succeed) {
                Log.w(TAG, "not allowd to start on display: " + display.toString());
                return false;
            }

            mDisplayId = display.getDisplayId();
            options.setLaunchDisplayId(display.getDisplayId());
        }
        mContext.startActivity(taskIntent, options.toBundle());
        return true;
    }

    /**
     * Two parts run side by side: a 5-second timeout that finishes the Unity activity if nothing
     * has launched, and a listener that launches on the first glasses display added.
     */
    private void asyncStartOnExtDisplay(Intent intent) {
        Log.w(TAG, "asyncStartOnExtDisplay");
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "asyncStartOnExtDisplay wait after 5s, isDPAdded=" + mIsActivityStartedOnDPAdded);
                // If a glasses display was handled within 5 seconds the timeout does nothing;
                // otherwise the Unity activity is finished.
                if (!mIsActivityStartedOnDPAdded) {
                    tryFinishUnityActivity();
                }
            }
        }, 5000);

        // add display listener
        DisplayManager.DisplayListener displayListener = new DisplayManager.DisplayListener() {
            @Override
            public void onDisplayAdded(int displayId) {
                Display display = mDisplayManager.getDisplay(displayId);
                if (display == null) {
                    return;
                }
                boolean isNrDisplay = isNrealDisplay(display, true);
                Log.i(TAG, "onDisplayAdded: isNr=" + isNrDisplay + ", isActivityStarted=" + mIsActivityStartedOnDPAdded + ", "
                        + display.toString());
                if (!isNrDisplay) {
                    return;
                }

                // A listener from an earlier call finds the flag already set and removes itself
                // without launching.
                if (mIsActivityStartedOnDPAdded) {
                    mDisplayManager.unregisterDisplayListener(this);
                    return;
                }

                // On the two OS brands checked below, the listener blocks until the display is
                // ready before launching.
                if (isHarmonyOS() || isMagicOS()) {
                    // wait until the display is on and reports a real size range
                    while (true) {
                        int state = display.getState();
                        Point largePoint = new Point(1920, 1080);
                        Point smallPoint = new Point(0, 0);
                        // The preset points are overwritten by getCurrentSizeRange. For example,
                        // state ON with small 1080x1080 and large 1920x1920 leads to a 200 ms
                        // pause and a break; equal small and large values, or any state other than
                        // ON, lead to another 50 ms sleep.
                        display.getCurrentSizeRange(smallPoint, largePoint);
                        Log.i(TAG, "Loop harmonyOS or magicOS: state=" + state + ", small=" + smallPoint.toString()
                                + ", large=" + largePoint.toString());
                        if (state != Display.STATE_ON || (smallPoint.x == largePoint.x && smallPoint.y == largePoint.y)) {
                            try {
                                Thread.sleep(50);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        } else {
                            try {
                                Thread.sleep(200);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            break;
                        }
                    }
                }
                // Once set, this flag stays true, so this listener launches at most once. It and
                // any other one still waiting unregister themselves at their next glasses display.
                mIsActivityStartedOnDPAdded = true;
                mDisplayManager.unregisterDisplayListener(this);

                // start on external display
                startActivityOnDisplay(display, intent);
            }

            // Reads the OS brand through a reflective static call; any failure, including a
            // missing class, yields false.
            private boolean isHarmonyOS() {
                try {
                    Class<?> buildExClass = Class.forName("com.huawei.system.BuildEx");
                    Object osBrand = buildExClass.getMethod("getOsBrand").invoke(buildExClass);
                    boolean isHarmonyOS = "Harmony".equalsIgnoreCase(osBrand.toString());
                    Log.i(TAG, "isHarmonyOS: " + isHarmonyOS + ", " + osBrand);
                    return isHarmonyOS;
                } catch (Throwable e) {
                    return false;
                }
            }

            private boolean isMagicOS() {
                try {
                    Class<?> buildExClass = Class.forName("com.huawei.system.BuildEx");
                    Object osBrand = buildExClass.getMethod("getOsBrand").invoke(buildExClass);
                    // Unlike the case-insensitive comparison above, this is a case-sensitive
                    // substring check.
                    boolean isMagicOS = osBrand.toString().contains("magicui");
                    Log.i(TAG, "isMagicOS: " + isMagicOS + ", " + osBrand);
                    return isMagicOS;
                } catch (Throwable e) {
                    return false;
                }
            }

            @Override
            public void onDisplayRemoved(int displayId) {
            }

            @Override
            public void onDisplayChanged(int displayId) {
            }
        };
        mDisplayManager.registerDisplayListener(displayListener, null);
    }

    /**
     * Only in multi-resume mode and only while a glasses display is present; the control view is
     * shown when the fake activity is resumed and the Unity activity is not, and hidden otherwise.
     */
    private void refreshControlView() {
        if (!mMultiResumeMode) {
            return;
        }

        Display nrealDisplay = findNrealDisplay(false);
        if (nrealDisplay == null) {
            return;
        }

        if (mIsFakeActivityResumed && !mIsUnityActivityResumed) {
            showControlView();
        } else {
            hideControlView();
        }
    }

    /**
     * The manager is shown before the content view is moved into the fake activity.
     */
    private void showControlView() {
        if (mFloatingManager != null) {
            mFloatingManager.show();
            bindFloatingView();
        }
    }

    /**
     * The content view is returned to the Unity activity before the manager is dismissed.
     */
    private void hideControlView() {
        if (mFloatingManager != null) {
            unbindFloatingView();
            mFloatingManager.dismiss();
        }
    }

    /**
     * Reparenting state: the bound flag, the Unity GL view and its first parent, and the Unity
     * activity's content view and its first parent, all cached on the first bind.
     */
    boolean mIsBindFloatingView = false;
    View mUnityGLView = null;
    ViewGroup mPrimaryUnityGLViewParent = null;
    ViewGroup mMovingView = null;
    ViewGroup mMovingViewParent = null;

    /**
     * Needs both the Unity player and the Unity activity; the first bind caches the views, and
     * each bind moves the Unity content view into the fake activity's content area.
     */
    private void bindFloatingView() {
        if (mUnityPlayer == null || mUnityActivity == null) {
            return;
        }
        Log.i(TAG, "bindFloatingView, IsBindFloatingView: " + mIsBindFloatingView);
        if (mIsBindFloatingView) {
            return;
        }
        if (null == mMovingView) {
            mMovingView = mUnityActivity.findViewById(android.R.id.content);
            mMovingView.setBackgroundColor(Color.TRANSPARENT);
            mMovingViewParent = (ViewGroup) mMovingView.getParent();

            View surfaceView = null;
            try {
                // Tries a public getSurfaceView method first; if it is absent, the private mGlView
                // field is read instead.
                surfaceView = (View) mUnityPlayer.getClass().getMethod("getSurfaceView").invoke(mUnityPlayer);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }

            try {
                if (null != surfaceView) {
                    Log.i(TAG, "unity6 bindFloatingView");
                    // When a surface view exists, its parent is treated as the GL view to restore
                    // later.
                    mUnityGLView = (View) surfaceView.getParent();
                } else {
                    Field field = mUnityPlayer.getClass().getDeclaredField("mGlView");
                    field.setAccessible(true);
                    mUnityGLView = (View) field.get(mUnityPlayer);
                }
                if (null != mUnityGLView) {
                    mPrimaryUnityGLViewParent = (ViewGroup) mUnityGLView.getParent();
                }
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
                e.printStackTrace();
            }
        }
        // A view must be detached from its current parent before addView, which throws if the view
        // still has a parent.
        ViewGroup parent = (ViewGroup) mMovingView.getParent();
        if (parent != null) {
            parent.removeView(mMovingView);
        }

        //挂载view
        ViewGroup targetViewParent = mFakeActivity.findViewById(android.R.id.content);
        targetViewParent.addView(mMovingView);
        // Display mode 2 keeps the moved view hidden; unbinding makes it visible again.
        if (mControllerDisplayMode == 2) {
            mMovingView.setVisibility(View.GONE);
        }
        mIsBindFloatingView = true;
    }

    /**
     * Needs a bind to have run first, since mMovingViewParent is only set there.
     */
    void DebugPrint() {
        View rootView = mMovingViewParent.getRootView();
        Log.i(TAG, "targetViewParent: " + mMovingViewParent.toString());
        PrintView(rootView, 0);
    }

    void PrintView(View view, int layer) {
        if (null == view) {
            return;
        }
        String prefix = "";
        // The loop runs layer times, adding two spaces each time; layer 3 gives six spaces of
        // indent.
        for (int i = layer; i-- > 0; ) {
            prefix += "  ";
        }
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            Log.i(TAG, prefix + "layer:" + layer + ", child:" + viewGroup.getChildCount() + ", PrintView:" + view.toString() + ", scale:" + view.getScaleX() + " x " + view.getScaleY() + ", scroll:" + view.getScrollX() + " x " + view.getScrollY() + ", size:" + view.getHeight() + " x " + view.getWidth());
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                View child = viewGroup.getChildAt(i);
                PrintView(child, layer + 1);
            }
        } else {
            Log.i(TAG, prefix + "layer:" + layer + ", child:" + 0 + ", PrintView:" + view.toString() + ", scale:" + view.getScaleX() + " x " + view.getScaleY() + ", scroll:" + view.getScrollX() + " x " + view.getScrollY() + ", size:" + view.getHeight() + " x " + view.getWidth());
        }
    }

    /**
     * Reverses bindFloatingView: the content view goes back under its cached parent and becomes
     * visible, then the GL view is removed and re-added to its first parent, which places it last
     * among that parent's children.
     */
    private void unbindFloatingView() {
        if (mUnityPlayer == null || mUnityActivity == null) {
            return;
        }
        Log.i(TAG, "unbindFloatingView, IsBindFloatingView: " + mIsBindFloatingView);
        if (!mIsBindFloatingView) {
            return;
        }
        ViewGroup parent = (ViewGroup) mMovingView.getParent();
        if (parent != null) {
            parent.removeView(mMovingView);
        }

        mMovingViewParent.addView(mMovingView);

        mMovingView.setVisibility(View.VISIBLE);

        if (mUnityGLView != null
                && mPrimaryUnityGLViewParent != null) {
            mPrimaryUnityGLViewParent.removeView(mUnityGLView);
            mPrimaryUnityGLViewParent.addView(mUnityGLView);
        }

        mIsBindFloatingView = false;
    }

    /**
     * In multi-resume mode, launches the shadow activity in a new task from the fake activity;
     * mFakeActivity must be set.
     */
    public static void moveToBackOnNR() {
        NRXRApp.getInstance().moveToBackOnNRImp();
    }

    void moveToBackOnNRImp() {
        if (!mMultiResumeMode) {
            return;
        }
        Log.i(TAG, "moveToBackOnNR");

        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        intent.setClass(mFakeActivity, NRShadowActivity.class);
        Log.i(TAG, "moveToBackOnNR fin");
        mFakeActivity.startActivity(intent);
    }

    static void broadcastControllerDisplayMode(int mode) {
        NRXRApp.getInstance().setControllerDisplayMode(mode);
    }

    /**
     * Records the time of the switch announcement; the main display listener honours it for 3
     * seconds after a removal.
     */
    static void broadcastDynamicSwitchDP() {
        long currentTime = System.currentTimeMillis();
        NRXRApp.getInstance().mSupportDPSwitch = true;
        NRXRApp.getInstance().mSupportDPSwitchTimeStamp = currentTime;
        Log.i(TAG, "broadcastDynamicSwitchDP: " + currentTime);
    }

    static void setXRDisplayListener(IXRDisplayListener listener) {
        NRXRApp.getInstance().setXRDisplayListenerImp(listener);
    }

    void setXRDisplayListenerImp(IXRDisplayListener listener) {
        mXRDisplayListener = listener;
    }

    /**
     * Ignored outside multi-resume mode; the new mode applies at the next bind.
     */
    void setControllerDisplayMode(int mode) {
        if (!mMultiResumeMode) {
            return;
        }
        Log.i(TAG, "setControllerDisplayMode: " + mode);
        mControllerDisplayMode = mode;
    }

    static void forceKill() {
        NRXRApp.getInstance().forceKillImpl();
    }

    /**
     * In multi-resume mode the fake activity is finished first and its destruction finishes the
     * Unity activity; otherwise the Unity activity is finished directly.
     */
    void forceKillImpl() {
        Log.i(TAG, "forceKill: multiResumeMode=" + mMultiResumeMode);
        if (mMultiResumeMode) {
            tryFinishFakeActivity();
        } else {
            tryFinishUnityActivity();
        }
    }

    static Activity getFakeActivity() {
        return NRXRApp.getInstance().mFakeActivity;
    }

    /**
     * Returns -1 when the glasses plugin reports no HDMI display.
     */
    public static int getNrealGlassesDisplayId() {
        Display hdmiDisplay = GlassesInitSetting.getInstance().checkDisplayInfo().getHdmiDisplay();
        if (hdmiDisplay != null) {
            return hdmiDisplay.getDisplayId();
        }
        return -1;
    }

    static void prepareDynamicSwitchDP() {
        Log.i(TAG, "prepareDynamicSwitchDP");
        // Parks the fake activity on the virtual display ahead of a switch;
        // readyForDynamicSwitchDP reports when that move has taken effect.
        NRXRApp.getInstance().moveToVirtualDisplay();
    }

    public static boolean readyForDynamicSwitchDP() {
        return NRXRApp.getInstance().readyForDynamicSwitchDPImpl();
    }

    /**
     * True only when the fake activity currently sits on this class's virtual display.
     */
    boolean readyForDynamicSwitchDPImpl() {
        if (mFakeActivity == null || mVirtualDisplay == null) {
            return false;
        }

        Display display = mFakeActivity.getDisplay();
        Display virtualDisplay = mVirtualDisplay.getDisplay();
        if (display == null || virtualDisplay == null) {
            return false;
        }

        int fakeDisplayId = display.getDisplayId();
        int virtualDisplayId = virtualDisplay.getDisplayId();
        if (fakeDisplayId == virtualDisplayId) {
            Log.i(TAG, "readyForDynamicSwitchDP: " + fakeDisplayId + " vs " + virtualDisplayId);
        }

        return fakeDisplayId == virtualDisplayId;
    }

    public static boolean readyForRestartSession() {
        return NRXRApp.getInstance().readyForRestartSessionImpl();
    }

    /**
     * True only when the fake activity currently sits on a glasses display.
     */
    boolean readyForRestartSessionImpl() {
        if (mFakeActivity == null) {
            return false;
        }
        Display display = mFakeActivity.getDisplay();
        if (display == null) {
            return false;
        }
        boolean isNrealDisplay = isNrealDisplay(display, false);

        if (isNrealDisplay) {
            Log.i(TAG, "readyForRestartSession: " + display.getDisplayId() + ", isNrealDP: " + isNrealDisplay);
        }
        return isNrealDisplay;
    }

    /**
     * Called after the overlay request: when granted, the stored Unity intent is launched once and
     * cleared; when not, the request is made again.
     */
    public void onGrantDrawOverlay() {
        boolean grant = Settings.canDrawOverlays(mContext);
        Log.i(TAG, "onGrantDrawOverlay: " + grant);

        if (grant) {
            if (mPendingUnityIntent != null) {
                startUnityActivityInternal(mPendingUnityIntent);
                mPendingUnityIntent = null;
            }
        } else {
            NRXRActivity nrxrActivity = (NRXRActivity) mEntryActivity;
            nrxrActivity.requestDrawOverlay();
        }
    }

    /**
     * Bitmap size is the view size times scale, truncated, so a 1080x1920 view at 0.5 gives
     * 540x960; the canvas itself is not scaled, so the view draws at full size from the top-left
     * corner.
     */
    private Bitmap snapshotFromView(View view, float scale) {
        int width = (int) (view.getWidth() * scale);
        int height = (int) (view.getHeight() * scale);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        //清空背景
        canvas.drawColor(0, PorterDuff.Mode.CLEAR);
        view.draw(canvas);
        return bitmap;
    }

    public static boolean saveBitmapToFile(Context context, Bitmap bitmap, String fileName) {
        // Files go to the app's own external Pictures folder; an existing file with the same name
        // is overwritten.
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);

        // 创建文件
        File file = new File(dir, fileName);

        // 尝试写入文件
        try (FileOutputStream outputStream = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            Log.i(TAG, "saveBitmap: " + file.getAbsolutePath());
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns the default when the package is not found, when it has no metadata bundle or when
     * the key is absent.
     */
    private static <T> T getMeta(Context context, String pkg, String key, T defaultValue) {
        PackageManager pkgManager = context.getPackageManager();
        Bundle bundle;
        try {
            ApplicationInfo info = pkgManager.getApplicationInfo(pkg, PackageManager.GET_META_DATA);
            bundle = info.metaData;

            if (bundle == null) {
                return defaultValue;
            }

            Object object = bundle.get(key);
            if (object == null) {
                return defaultValue;
            } else {
                return (T) object;
            }

        } catch (PackageManager.NameNotFoundException | ClassCastException exception) {
            exception.printStackTrace();
            return defaultValue;
        }
    }
}
