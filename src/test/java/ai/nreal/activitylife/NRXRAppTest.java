/*
 * Exercises NRXRApp's multi-resume flow under Robolectric. It covers the entry activity starting
 * Unity, the overlay-permission loop, the fake activity placed on the glasses display, the
 * floating control view, display hot-plug, dynamic display switching and a few static utilities.
 * Each test drives the sequence by hand: it adds a presentation display that counts as glasses,
 * starts the entry activity, then takes each activity start the app recorded and starts it in
 * turn. Assertions read UnityPlayer and NRXRApp log lines, window-manager views, display ids and
 * the launch options of recorded starts.
 */
package ai.nreal.activitylife;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityOptions;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.display.DisplayManager;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbManager;
import android.provider.Settings;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import standin.AndroidHost;

@RunWith(RobolectricTestRunner.class)
public class NRXRAppTest {
    private Application app;
    private NRXRApp xr;
    /**
     * Controllers for the three activities of the flow. Each is filled only by tests that start
     * that activity.
     */
    private ActivityController<NRXRActivity> entry;
    private ActivityController<UnityPlayerActivity> unity;
    private ActivityController<NRFakeActivity> fake;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        xr = new NRXRApp();
    }

    @After
    public void tearDown() {
        // The FloatingManager singleton outlives the test: drop its floating window with the test.
        FloatingManager.getInstance().setFloatingViewProxy(null);
    }

    private int addGlasses() {
        // An external display with FLAG_PRESENTATION and without FLAG_PRIVATE is what
        // GlassesInitSetting.isXREALDisplay accepts, so this display counts as the glasses.
        int id = ShadowDisplayManager.addDisplay("w1280dp-h720dp", Display.TYPE_EXTERNAL);
        shadowOf(display(id)).setFlags(Display.FLAG_PRESENTATION);
        return id;
    }

    private Display display(int id) {
        return app.getSystemService(DisplayManager.class).getDisplay(id);
    }

    private static int launchDisplay(IntentForResult start) {
        // Reads the display id from the ActivityOptions bundle that went with a recorded start,
        // which shows which display the app aimed the activity at.
        return ActivityOptions.fromBundle(start.options).getLaunchDisplayId();
    }

    private void startEntry() {
        // EXTRA_INTENT and "common_service_params" ride along on the entry intent.
        // entryStartsUnityInNewTaskWithMultiResume checks that the params reach Unity's intent.
        Intent intent = new Intent(app, NRXRActivity.class)
                .putExtra(Intent.EXTRA_INTENT, new Intent("game"))
                .putExtra("common_service_params", "params");
        entry = AndroidHost.start(intent, null);
    }

    /** Glasses attached, overlay allowed: entry, Unity and the fake activity run as the app joins them. */
    private int startAll() {
        int glasses = addGlasses();
        ShadowSettings.setCanDrawOverlays(true);
        startEntry();
        // Order matters: entry's resume asks for Unity, and Unity's resume asks for the fake
        // activity. Each startNext therefore picks up the start caused by the previous step.
        unity = AndroidHost.startNext();
        fake = AndroidHost.startNext();
        return glasses;
    }

    /**
     * Message texts logged under one tag, in logging order, so tests can compare exact call
     * sequences.
     */
    private List<String> logs(String tag) {
        List<String> out = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            out.add(item.msg);
        }
        return out;
    }

    private FloatingRootView floatingView() {
        WindowManager wm = app.getSystemService(WindowManager.class);
        // Scans every view added through the window manager and returns the first
        // FloatingRootView, or null when the floating view was never added.
        for (View view : ((ShadowWindowManagerImpl) shadowOf(wm)).getViews()) {
            if (view instanceof FloatingRootView) return (FloatingRootView) view;
        }
        return null;
    }

    private static UsbDevice usb(int vid, int pid) {
        // A minimal USB device with no configurations. Only the vendor and product ids vary
        // between calls, and those are what the USB glasses checks look at.
        return new UsbDevice.Builder("/dev/bus/usb/001/002", vid, pid, 0, 0, 0, "maker", "glasses", "1.0",
                new UsbConfiguration[0], null, false, false, false, false, false).build(new IUsbSerialReader.Default());
    }

    @Test
    public void entryStartsUnityInNewTaskWithMultiResume() {
        addGlasses();
        ShadowSettings.setCanDrawOverlays(true);
        startEntry();

        IntentForResult start = AndroidHost.nextStart();
        assertEquals(UnityPlayerActivity.class.getName(), start.intent.getComponent().getClassName());
        assertTrue((start.intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // Unity must run in its own task with multiResumeMode set. With overlay already allowed
        // and glasses present, it still launches on the default display, not the glasses.
        assertTrue(start.intent.getBooleanExtra("multiResumeMode", false));
        assertEquals("params", start.intent.getStringExtra("common_service_params"));
        assertEquals(Display.DEFAULT_DISPLAY, launchDisplay(start));
    }

    @Test
    public void overlayIsAskedUntilGrantedThenThePendingIntentStarts() {
        addGlasses();
        startEntry();
        // Without overlay permission, the first start is the settings screen for this package
        // rather than Unity.
        IntentForResult ask = AndroidHost.nextStart();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, ask.intent.getAction());
        assertEquals("package:" + app.getPackageName(), ask.intent.getDataString());

        // A cancelled answer while permission is still missing leads to a second request, so the
        // app keeps asking until the permission holds.
        shadowOf(entry.get()).receiveResult(ask.intent, Activity.RESULT_CANCELED, null);
        IntentForResult again = AndroidHost.nextStart();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, again.intent.getAction());

        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(entry.get()).receiveResult(again.intent, Activity.RESULT_OK, null);
        assertEquals(UnityPlayerActivity.class.getName(),
                AndroidHost.nextStart().intent.getComponent().getClassName());
        // Once permission is granted, exactly one start follows: Unity. Nothing else is queued
        // behind it.
        assertNull(AndroidHost.nextStart());
    }

    @Test
    public void unityResumedStartsTheFakeActivityOnTheGlasses() {
        int glasses = addGlasses();
        ShadowSettings.setCanDrawOverlays(true);
        startEntry();
        unity = AndroidHost.startNext();

        IntentForResult start = AndroidHost.nextStart();
        assertEquals(NRFakeActivity.class.getName(), start.intent.getComponent().getClassName());
        // The fake activity is aimed at the glasses display, and NRXRApp keeps a reference to the
        // instance that actually started.
        assertEquals(glasses, launchDisplay(start));
        fake = AndroidHost.start(start.intent, start.options);
        assertSame(fake.get(), NRXRApp.getFakeActivity());
        assertEquals(glasses, fake.get().getDisplay().getDisplayId());
        // The entry activity is done once it stops with Unity running.
        entry.pause().stop();
        assertTrue(entry.get().isFinishing());
    }

    /** Multi-resume began with glasses, which are unplugged before Unity runs. */
    private void startUnityWithoutGlasses() {
        int glasses = addGlasses();
        ShadowSettings.setCanDrawOverlays(true);
        startEntry();
        ShadowDisplayManager.removeDisplay(glasses);
        unity = AndroidHost.startNext();
    }

    @Test
    public void withoutGlassesUnityWaitsForThem() {
        startUnityWithoutGlasses();
        // Glasses were present when the entry ran but were unplugged before Unity resumed, so no
        // fake activity is started yet.
        assertNull(AndroidHost.nextStart());

        int later = addGlasses();
        // Idling lets the display-added callback run, and that callback starts the fake activity
        // on the newly added display. The further five seconds show that the pending finish of
        // Unity was cancelled.
        ShadowLooper.idleMainLooper();
        IntentForResult start = AndroidHost.nextStart();
        assertEquals(later, launchDisplay(start));
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertFalse(unity.get().isFinishing());
    }

    @Test
    public void noGlassesWithinFiveSecondsFinishesUnity() {
        startUnityWithoutGlasses();
        // The wait is five seconds: at 4900 ms Unity is still alive, and after another 100 ms
        // (5000 ms in total) it is finishing.
        ShadowLooper.idleMainLooper(4900, TimeUnit.MILLISECONDS);
        assertFalse(unity.get().isFinishing());
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertTrue(unity.get().isFinishing());
    }

    @Test
    public void fakeActivityLifecycleAndFocusReachTheUnityPlayer() {
        startAll();
        assertTrue(logs("UnityPlayer").containsAll(List.of("onStart", "onResume", "windowFocusChanged(true)")));

        ShadowLog.clear();
        fake.pause();
        // Pausing the fake activity forwards both onPause and a loss of focus to the Unity player,
        // in that order; stopping then adds onStop.
        assertEquals(List.of("onPause", "windowFocusChanged(false)"), logs("UnityPlayer"));
        fake.stop();
        assertEquals(List.of("onPause", "windowFocusChanged(false)", "onStop"), logs("UnityPlayer"));

        ShadowLog.clear();
        fake.windowFocusChanged(true);
        // Focus changes on the fake activity are logged by NRXRApp with the activity's class name
        // and the new focus value.
        assertTrue(logs("NRXRApp").contains(
                "onWindowFocusChanged: " + NRFakeActivity.class.getName() + ", hasFocus=true"));
    }

    @Test
    public void controlViewShowsWhileOnlyTheFakeActivityRuns() {
        startAll();
        View unityContent = unity.get().findViewById(android.R.id.content);
        ViewGroup unityParent = (ViewGroup) unityContent.getParent();

        unity.pause().stop();
        // With only the fake activity running, the floating view is shown and Unity's content view
        // is re-parented into the fake activity's content.
        ShadowLooper.idleMainLooper();
        FloatingRootView floating = floatingView();
        assertNotNull(floating);
        assertEquals(View.VISIBLE, floating.getVisibility());
        ViewGroup fakeContent = fake.get().findViewById(android.R.id.content);
        assertSame(fakeContent, unityContent.getParent());

        unity.restart().start().resume();
        // Resuming Unity hides the floating view and returns the content to its original parent,
        // visible again.
        assertEquals(View.GONE, floating.getVisibility());
        assertSame(unityParent, unityContent.getParent());
        assertEquals(View.VISIBLE, unityContent.getVisibility());
    }

    /** A game's own main activity, as the meta-data may name it: it inherits the engine's player field. */
    public static class GameActivity extends UnityPlayerActivity { }

    @Test
    public void controlViewBindsASubclassOfUnitysActivity() {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("com.beltetec.mainActivity", GameActivity.class.getName());
        startAll();
        assertTrue(unity.get() instanceof GameActivity);
        View unityContent = unity.get().findViewById(android.R.id.content);
        unity.pause().stop();
        ShadowLooper.idleMainLooper();
        assertSame(fake.get().findViewById(android.R.id.content), unityContent.getParent());
    }

    @Test
    public void floatingViewDragSnapsAndTapOpensUnity() {
        startAll();
        final boolean[] clicked = {false};
        FloatingManager.setNRXRAppCallback(new IFloatingManagerCallback() {
            @Override public void onFloatingViewClicked() { clicked[0] = true; }
            @Override public void onFloatingViewShown() { }
            @Override public void onFloatingViewDismissed() { }
        });
        unity.pause().stop();
        FloatingRootView floating = floatingView();
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) floating.getLayoutParams();
        int screenWidth = app.getResources().getDisplayMetrics().widthPixels;
        // After Unity stops, the floating view starts at x = screenWidth − 200.
        assertEquals(screenWidth - 200, lp.x);

        AndroidHost.touch(floating, MotionEvent.ACTION_DOWN, 500, 100);
        // A drag from (500,100) to (50,300) ends at lp.x = 0, snapped to the left edge, and lp.y =
        // 200, the vertical travel 300 − 100.
        AndroidHost.touch(floating, MotionEvent.ACTION_MOVE, 50, 300);
        AndroidHost.touch(floating, MotionEvent.ACTION_UP, 50, 300);
        assertEquals(0, lp.x);
        assertEquals(200, lp.y);
        AndroidHost.touch(floating, MotionEvent.ACTION_DOWN, 100, 300);
        // Dragging right by a full screen width snaps back to x = screenWidth − 200. Neither drag
        // counts as a click, and neither starts anything.
        AndroidHost.touch(floating, MotionEvent.ACTION_MOVE, 100 + screenWidth, 300);
        AndroidHost.touch(floating, MotionEvent.ACTION_UP, 100 + screenWidth, 300);
        assertEquals(screenWidth - 200, lp.x);
        assertFalse(clicked[0]);
        assertNull(AndroidHost.nextStart());

        AndroidHost.touch(floating, MotionEvent.ACTION_DOWN, 100, 300);
        // A down and up at the same point is a tap: the callback's onFloatingViewClicked runs and
        // Unity is started again.
        AndroidHost.touch(floating, MotionEvent.ACTION_UP, 100, 300);
        assertTrue(clicked[0]);
        assertEquals(UnityPlayerActivity.class.getName(),
                AndroidHost.nextStart().intent.getComponent().getClassName());
    }

    @Test
    public void glassesRemovedFinishesTheFakeActivity() {
        int glasses = startAll();
        ShadowDisplayManager.removeDisplay(glasses);
        ShadowLooper.idleMainLooper();
        // Without a dynamic switch in progress, losing the glasses finishes the fake activity, and
        // PauseByFakeActivity reports false.
        assertTrue(fake.get().isFinishing());
        assertFalse(NRXRApp.getInstance().PauseByFakeActivity());
    }

    @Test
    public void dynamicSwitchParksTheFakeActivityAndRestartsOnNewGlasses() {
        int glasses = startAll();
        final List<String> told = new ArrayList<>();
        NRXRApp.setXRDisplayListener(new IXRDisplayListener() {
            @Override public void onXRDisplayAdded(int id, int width, int height) { told.add("added " + id); }
            @Override public void onXRDisplayRemoved(int id) { told.add("removed " + id); }
        });
        UsbManager usbManager = app.getSystemService(UsbManager.class);
        // A USB device with these ids is attached before the switch; the test relies on it being
        // present while the display is swapped.
        shadowOf(usbManager).addOrUpdateUsbDevice(usb(0x3318, 0x0424), true);

        NRXRApp.broadcastDynamicSwitchDP();
        ShadowDisplayManager.removeDisplay(glasses);
        // During a dynamic switch, removing the glasses does not finish the fake activity. It is
        // restarted on a virtual display, and readyForDynamicSwitchDP becomes true while
        // readyForRestartSession stays false.
        ShadowLooper.idleMainLooper();
        assertFalse(fake.get().isFinishing());
        ActivityController<NRFakeActivity> parked = AndroidHost.startNext();
        assertEquals(Display.TYPE_VIRTUAL, parked.get().getDisplay().getType());
        assertTrue(NRXRApp.readyForDynamicSwitchDP());
        assertFalse(NRXRApp.readyForRestartSession());

        int next = addGlasses();
        ShadowLooper.idleMainLooper();
        ActivityController<NRFakeActivity> restarted = AndroidHost.startNext();
        assertEquals(next, restarted.get().getDisplay().getDisplayId());
        // New glasses restart the fake activity on them. The display listener hears the removal
        // before the addition, and the two ready flags swap.
        assertEquals(List.of("removed " + glasses, "added " + next), told);
        assertTrue(NRXRApp.readyForRestartSession());
        assertFalse(NRXRApp.readyForDynamicSwitchDP());
    }

    @Test
    public void prepareDynamicSwitchMovesTheFakeActivityToTheVirtualDisplay() {
        startAll();
        assertFalse(NRXRApp.readyForDynamicSwitchDP());
        NRXRApp.prepareDynamicSwitchDP();
        // Preparing a switch starts the fake activity again, apparently on the virtual display;
        // the ready flag turns true only once that start has run.
        AndroidHost.startNext();
        assertTrue(NRXRApp.readyForDynamicSwitchDP());
    }

    @Test
    public void moveToBackForceKillAndControllerDisplayMode() {
        startAll();
        NRXRApp.moveToBackOnNR();
        IntentForResult start = AndroidHost.nextStart();
        ActivityController<NRShadowActivity> shadow = AndroidHost.start(start.intent, start.options);
        // moveToBackOnNR starts a shadow activity whose content holds exactly one child.
        assertEquals(1, ((ViewGroup) shadow.get().findViewById(android.R.id.content)).getChildCount());

        NRXRApp.broadcastControllerDisplayMode(2);
        View unityContent = unity.get().findViewById(android.R.id.content);
        unity.pause().stop();
        assertSame(fake.get().findViewById(android.R.id.content), unityContent.getParent());
        // In controller display mode 2, Unity's content still moves into the fake activity when
        // Unity stops, but it stays GONE.
        assertEquals(View.GONE, unityContent.getVisibility());

        NRXRApp.forceKill();
        // forceKill finishes both the fake and the shadow activity, and destroying the fake
        // activity afterwards finishes Unity.
        assertTrue(fake.get().isFinishing());
        assertTrue(shadow.get().isFinishing());
        // Destroying the fake activity while quitting finishes Unity too.
        fake.destroy();
        assertTrue(unity.get().isFinishing());
    }

    @Test
    public void glassesDisplayIdAndUsbGlasses() {
        ShadowSettings.setCanDrawOverlays(true);
        startEntry();
        // With no glasses attached the id is -1. A private, own-content virtual display created by
        // the app itself still leaves it at -1.
        assertEquals(-1, NRXRApp.getNrealGlassesDisplayId());
        // The app's own virtual display is not the glasses.
        app.getSystemService(DisplayManager.class).createVirtualDisplay("own", 10, 10, 160, null,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY | DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION);
        assertEquals(-1, NRXRApp.getNrealGlassesDisplayId());
        int glasses = addGlasses();
        assertEquals(glasses, NRXRApp.getNrealGlassesDisplayId());

        Context context = app;
        UsbManager usbManager = app.getSystemService(UsbManager.class);
        shadowOf(usbManager).addOrUpdateUsbDevice(usb(0x1234, 0x5740), true);
        // Vendor 0x1234 with product 0x5740 is not taken as glasses. Vendor 0x0483 with product
        // 0x5740 is, and so is vendor 0x3318 with product 0x0001.
        assertFalse(NRUtility.isXRGlassesUSBConnected(context));
        shadowOf(usbManager).addOrUpdateUsbDevice(usb(0x0483, 0x5740), true);
        assertTrue(NRUtility.isXRGlassesUSBConnected(context));
        shadowOf(usbManager).removeUsbDevice(usb(0x0483, 0x5740));
        shadowOf(usbManager).addOrUpdateUsbDevice(usb(0x3318, 0x0001), true);
        assertTrue(NRUtility.isXRGlassesUSBConnected(context));
    }

    @Test
    public void saveBitmapToFileWritesAPng() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        assertTrue(NRXRApp.saveBitmapToFile(app, bitmap, "shot.png"));
        File file = new File(app.getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES), "shot.png");
        byte[] head = java.util.Arrays.copyOf(java.nio.file.Files.readAllBytes(file.toPath()), 4);
        // The first four bytes 0x89 'P' 'N' 'G' are the standard PNG signature, proving the bitmap
        // was written as a PNG under the external Pictures directory.
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, head);
    }
}
