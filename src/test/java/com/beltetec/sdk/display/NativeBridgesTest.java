/*
 * Tests that the display-side Android callback adapters forward each event to native, tagged with
 * the handle they were built with. The calls are recorded by NativeRuntime. Events the framework
 * delivers through the main looper are flushed with ShadowLooper before the recorded calls are
 * compared. Where Robolectric raises no callback itself, the test invokes the listener the way the
 * system would.
 */
package com.beltetec.sdk.display;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.hardware.display.DisplayManager;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.beltetec.chameleon.ImageListener;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLooper;

import standin.NativeRuntime;

@RunWith(RobolectricTestRunner.class)
public class NativeBridgesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void primaryDisplayEventsReachNative() {
        DisplayManager dm = app.getSystemService(DisplayManager.class);
        // A null handler means the events arrive on the main looper, hence the idle after each
        // display change.
        dm.registerDisplayListener(new PrimaryDisplayListener(5L), null);
        int id = ShadowDisplayManager.addDisplay("w1280dp-h720dp", Display.TYPE_EXTERNAL);
        ShadowLooper.idleMainLooper();
        ShadowDisplayManager.changeDisplay(id, "w1920dp-h1080dp");
        ShadowLooper.idleMainLooper();
        ShadowDisplayManager.removeDisplay(id);
        ShadowLooper.idleMainLooper();
        // The event code follows the action: the add is reported as 1, the removal as 2 and the
        // change as 3.
        assertEquals(List.of("nativePrimaryDisplayEvent(5, " + id + ", 1)", "nativePrimaryDisplayEvent(5, " + id + ", 3)",
                "nativePrimaryDisplayEvent(5, " + id + ", 2)"), NativeRuntime.calls());
    }

    @Test
    public void surfaceCallbacksReachNative() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SurfaceView view = new SurfaceView(activity);
        SurfaceHolder holder = view.getHolder();
        // Surfaces are captured before delivery so that their string forms can be compared in the
        // expected calls.
        Surface surface = holder.getSurface();
        holder.addCallback(new SurfaceListener(activity, 6L));
        GlassesDisplay glasses = new GlassesDisplay(activity, 8L);
        SurfaceHolder glassesHolder = glasses.getSurfaceView().getHolder();
        Surface glassesSurface = glassesHolder.getSurface();
        deliverSurface(view);
        deliverSurface(glasses.getSurfaceView());
        // SurfaceListener forwards create, change with format 1 (RGBA_8888) and size, then
        // destroy; GlassesDisplay forwards only create and destroy.
        assertEquals(List.of("nativeOnSufaceCreated(6, " + surface + ")",
                "nativeOnSurfaceChanged(6, " + surface + ", 1, 640, 480)",
                "nativeOnSurfaceDestroyed(6, " + surface + ")",
                "nativeOnControllerSufaceCreate(8, " + glassesSurface + ")",
                "nativeOnControllerSufaceDestroy(8, " + glassesSurface + ")"), NativeRuntime.calls());
    }

    /** The system reports the view's surface to its holder's callbacks. */
    private static void deliverSurface(SurfaceView view) {
        SurfaceHolder holder = view.getHolder();
        // Every registered callback gets the full created, changed, destroyed sequence in that
        // order.
        for (SurfaceHolder.Callback cb : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            cb.surfaceCreated(holder);
            cb.surfaceChanged(holder, PixelFormat.RGBA_8888, 640, 480);
            cb.surfaceDestroyed(holder);
        }
    }

    @Test
    public void glassesDisplayRunsOnTheUiThreadAndAfterItsDelay() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        GlassesDisplay glasses = new GlassesDisplay(activity, 8L);
        // Start and stop are posted to the UI thread and run when the looper is idled, with a null
        // second argument.
        glasses.startDisplay(1L);
        glasses.stopDisplay(2L);
        glasses.startDisplayDelay(3L, 300);
        // At 299 ms the delayed start has not run yet; the one remaining millisecond below
        // releases it.
        ShadowLooper.idleMainLooper(299, TimeUnit.MILLISECONDS);
        assertEquals(List.of("nativeRunOnGlassesDisplay(1, null)", "nativeRunOnGlassesDisplay(2, null)"),
                NativeRuntime.calls());
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        assertEquals("nativeRunOnGlassesDisplay(3, null)", NativeRuntime.calls().get(2));
    }

    @Test
    public void dialogShowAndCancelReachNative() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Dialog dialog = new Dialog(activity);
        GlassesListener listener = new GlassesListener(9L);
        dialog.setOnShowListener(listener);
        dialog.setOnCancelListener(listener);
        dialog.show();
        // show and cancel notify their listeners through posted work, so the looper is idled after
        // each.
        ShadowLooper.idleMainLooper();
        dialog.cancel();
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("nativeGlassesDisplayOnShow(9)", "nativeGlassesDisplayOnCancel(9)"), NativeRuntime.calls());
    }

    @Test
    public void chameleonImageAndFrameListenersReachNative() {
        ImageReader reader = ImageReader.newInstance(4, 4, PixelFormat.RGBA_8888, 1);
        // The listener's two handles come first in the forwarded call, followed by the reader
        // itself.
        reader.setOnImageAvailableListener(new ImageListener(1L, 2L), new Handler(Looper.getMainLooper()));
        Surface surface = reader.getSurface();
        Canvas canvas = surface.lockCanvas(null);
        // Posting one canvas gives the reader an image, which fires the listener on the main
        // looper.
        surface.unlockCanvasAndPost(canvas);
        ShadowLooper.idleMainLooper();

        SurfaceTexture texture = new SurfaceTexture(0);
        com.beltetec.chameleon.SurfaceListener frames = new com.beltetec.chameleon.SurfaceListener(3L, 4L);
        texture.setOnFrameAvailableListener(frames);
        // A new frame on the texture: the system calls its listener.
        frames.onFrameAvailable(texture);
        assertEquals(List.of("nativeOnImageAvailale(1, 2, " + reader + ")",
                "nativeOnSurfaceFrameAvailale(3, 4, " + texture + ")"), NativeRuntime.calls());
    }
}
