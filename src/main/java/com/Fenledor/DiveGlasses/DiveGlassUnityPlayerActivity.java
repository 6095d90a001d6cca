package com.Fenledor.DiveGlasses;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

/**
 * Extends UnityPlayerActivity to intercept RealWear-specific hardware key events
 * and forward them to Unity via UnitySendMessage.
 *
 * Handled key codes:
 *   500          → "actionShort"   (short press) or "actionLong" (hold ≥ 600 ms)
 *   KEYCODE_VOLUME_UP   (24) → forwarded to Unity as "24"; event consumed (not passed to OS)
 *   KEYCODE_VOLUME_DOWN (25) → forwarded to Unity as "25"; event consumed (not passed to OS)
 *
 * Unity receiver:
 *   GameObject : "RealWearKeyReceiver"
 *   Method     : "OnKey"
 *   Parameter  : "actionShort" | "actionLong" | "24" | "25" | other keyCode (as string)
 *
 * IMPORTANT — volume keys:
 *   dispatchKeyEvent() returns true (consumed) for KEYCODE_VOLUME_UP/DOWN on ACTION_DOWN.
 *   The OS never receives these key events, so system volume does NOT change.
 *   The corresponding ACTION_UP is also consumed to keep the key state clean.
 */
public class DiveGlassUnityPlayerActivity extends UnityPlayerActivity {

    /**
     * Key events reach this activity on the main thread, so the long-press fields below are read
     * and written only there; the Runnable is posted to the main looper too.
     */
    private static final String TAG = "DiveGlassActivity";

    private static final String UNITY_OBJECT = "RealWearKeyReceiver";
    private static final String UNITY_METHOD = "OnKey";

    // RealWear action button key code
    private static final int ACTION_BUTTON_KEYCODE = 500;

    // Long-press threshold for keyCode 500
    // Set to 600 ms — release between 0 and 600 ms = short; hold ≥ 600 ms = long
    private static final long LONG_PRESS_THRESHOLD_MS = 600;

    // Long-press state machine
    private final Handler actionHandler      = new Handler(Looper.getMainLooper());
    private Runnable      actionLongRunnable = null;
    private boolean       actionDown         = false;
    private boolean       actionLongFired    = false;

    // -------------------------------------------------------------------------
    // Key event interception
    // -------------------------------------------------------------------------

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        int action  = event.getAction();

        // ── keyCode 500 — short/long press detection ─────────────────────────
        if (keyCode == ACTION_BUTTON_KEYCODE) {

            if (action == KeyEvent.ACTION_DOWN) {

                // Auto-repeat ACTION_DOWN events (repeat count > 0) and any DOWN while already
                // held must not restart the timer, so the hold is timed from the first press.
                if (event.getRepeatCount() == 0 && !actionDown) {
                    actionDown      = true;
                    actionLongFired = false;

                    // Drops any timer still pending, so at most one long-press Runnable is ever
                    // queued.
                    cancelLongPressTimer();

                    actionLongRunnable = new Runnable() {
                        @Override
                        public void run() {
                            // Fires nothing if the button was released before this ran.
                            if (!actionDown) return;
                            // Set before sending, so the matching ACTION_UP sends no
                            // "actionShort": each press yields exactly one of the two.
                            actionLongFired = true;
                            sendToUnity("actionLong");
                        }
                    };
                    actionHandler.postDelayed(actionLongRunnable, LONG_PRESS_THRESHOLD_MS);
                }

                // Swallow every ACTION_DOWN while held (incl. repeats)
                return true;

            } else if (action == KeyEvent.ACTION_UP) {

                // Clearing this lets the next first ACTION_DOWN start a new timer.
                actionDown = false;
                cancelLongPressTimer();

                if (!actionLongFired) {
                    sendToUnity("actionShort");
                }
                actionLongFired = false;

                return true;
            }
        }

        // ── Forward any key (including 24/25) to Unity ───────────────────────
        if (action == KeyEvent.ACTION_DOWN) {
            // Key 500 gets here only for actions other than DOWN or UP, so it is never sent as
            // "500".
            sendToUnity(String.valueOf(keyCode));
        }

        // Volume keys are consumed so the system volume does not change
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            // Both DOWN and UP of the volume keys return here; only the DOWN was sent to Unity.
            return true;
        }

        return super.dispatchKeyEvent(event);
    }

    // -------------------------------------------------------------------------
    // Long-press helper
    // -------------------------------------------------------------------------

    private void cancelLongPressTimer() {
        if (actionLongRunnable != null) {
            actionHandler.removeCallbacks(actionLongRunnable);
            actionLongRunnable = null;
        }
    }

    // -------------------------------------------------------------------------
    // Unity bridge helper
    // -------------------------------------------------------------------------

    private static void sendToUnity(String value) {
        try {
            UnityPlayer.UnitySendMessage(UNITY_OBJECT, UNITY_METHOD, value);
        } catch (Exception e) {
            // Failure is only logged, so key dispatch still returns normally.
            Log.w(TAG, "UnitySendMessage failed: " + e.getMessage());
        }
    }
}
