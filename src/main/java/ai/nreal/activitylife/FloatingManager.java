/*
 * Keeps one process-wide coordinator that remembers whether the floating view should be visible
 * and passes show, hide and click events between a replaceable IFloatingViewProxy and an
 * IFloatingManagerCallback. init must run first, with a Context that is an Activity, because
 * setFloatingViewProxy casts it to run the proxy swap on that Activity's UI thread. A swap
 * destroys the old proxy's view, drops the cached view and replays show() if the wanted state is
 * visible, so a proxy set after show() still appears. show and dismiss record the wanted state
 * even while no proxy is set.
 */
package ai.nreal.activitylife;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import java.lang.ref.WeakReference;

public class FloatingManager {
    private static final String TAG = FloatingManager.class.getSimpleName();
    /**
     * Created lazily by getInstance on first use; the static callback setter also goes through it.
     */
    private static FloatingManager instance;

    private Context mContext;
    private WindowManager mWindowManager;

    /**
     * Null until the current proxy has been asked for a view; reset on every proxy swap.
     */
    private WeakReference<View> mFloatingView;
    private IFloatingViewProxy mFloatingViewProxy;
    /**
     * The wanted visibility, kept even without a proxy so a later setFloatingViewProxy can replay
     * show().
     */
    private boolean mFloatingViewIsShow = false;
    private IFloatingManagerCallback mCallback;

    public static FloatingManager getInstance() {
        if (instance == null) {
            instance = new FloatingManager();
        }
        return instance;
    }

    private FloatingManager() {
    }

    public void init(Context context) {
        Log.i(TAG, "init");
        mContext = context;
        mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
    }

    public void setFloatingViewProxy(final IFloatingViewProxy p) {
        Log.i(TAG, "set floatingView proxy");
        // Without init there is no Activity to post to, so the proxy is silently not stored.
        if (mContext == null) return;
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mFloatingViewProxy != null) {
                    mFloatingViewProxy.DestroyFloatingView();
                }
                mFloatingViewProxy = p;
                // Clearing the cached view makes the following show() ask the new proxy to create
                // its own view.
                mFloatingView = null;

                if (mFloatingViewIsShow) {
                    show();
                }
            }

        });
    }

    public void show() {
        Log.i(TAG, "show");
        mFloatingViewIsShow = true;
        // user override, must call after set proxy
        if (mFloatingViewProxy == null) return;

        // The view is created once per proxy; later show() calls only call Show() on the proxy.
        if(mFloatingView == null) {
            View floatingView = mFloatingViewProxy.CreateFloatingView();
            mFloatingView = new WeakReference<>(floatingView);
        }

        mFloatingViewProxy.Show();
        if (mCallback != null) mCallback.onFloatingViewShown();
    }

    public void dismiss() {
        Log.i(TAG, "dismiss");
        mFloatingViewIsShow = false;
        // user override, must call after set proxy
        if (mFloatingViewProxy == null) return;

        // The view is not destroyed here, only hidden, so the next show() reuses it.
        mFloatingViewProxy.Hide();
        if (mCallback != null) mCallback.onFloatingViewDismissed();
    }

    public void onClickFloatingView() {
        Log.i(TAG, "click floatingView");
        if (mCallback != null) mCallback.onFloatingViewClicked();
    }

    /**
     * Static so the callback can be set before init; a second call replaces the first callback.
     */
    public static void setNRXRAppCallback(IFloatingManagerCallback callback) {
        getInstance().mCallback = callback;
    }
}
