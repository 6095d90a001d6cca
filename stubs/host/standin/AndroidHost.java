/*
 * Stand-in for Android's activity manager and input under Robolectric: it starts an activity the app
 * asked Android to start, on the display its ActivityOptions name, and delivers touches.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

public final class AndroidHost {
    /** The next start the app asked for, or null. */
    public static ShadowActivity.IntentForResult nextStart() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivityForResult();
    }

    /** Creates, starts and resumes the activity the intent names, on the options' display. */
    public static <T extends Activity> ActivityController<T> start(Intent intent, Bundle options) {
        try {
            @SuppressWarnings("unchecked")
            Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(cls, intent, options).setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Starts the next activity the app asked for; null when none waits. */
    public static <T extends Activity> ActivityController<T> startNext() {
        ShadowActivity.IntentForResult next = nextStart();
        return next == null ? null : start(next.intent, next.options);
    }

    /** Delivers a touch at (x, y), raw screen coordinates included, to the view. */
    public static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}
