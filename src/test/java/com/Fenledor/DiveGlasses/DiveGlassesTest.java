/*
 * Tests the DiveGlasses Unity integration under Robolectric by reading the UnitySendMessage-style
 * lines the UnityPlayer logs. Key handling turns the action key and volume keys into OnKey
 * messages. The file picker either targets a browser package or falls back to a chooser, then
 * reports progress, a path, a cancel or a failure. Voice commands arrive by broadcast, and the
 * directives written into the root view's content description follow the command list. Each test
 * starts an activity, drives input or results, then idles the main looper before checking the
 * messages.
 */
package com.Fenledor.DiveGlasses;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.KeyEvent;
import android.view.View;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import standin.AndroidHost;
import standin.FileBrowserProvider;

@RunWith(RobolectricTestRunner.class)
public class DiveGlassesTest {
    /**
     * Directive string the root view carries whenever no command list is set; every expected
     * content description in the voice test starts with it.
     */
    private static final String BASE = "hf_no_overlay|hf_no_number|hf_broadcast_results|hf_make_clickable"
            + "|hf_hide_help|hf_no_ptt_home";
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    private static List<String> unityMessages() {
        List<String> out = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) {
            // Only lines of the form Object.Method(args) contain a dot; lifecycle lines logged
            // under the same tag are filtered out.
            if (item.msg.contains(".")) out.add(item.msg);
        }
        return out;
    }

    private Activity startLauncher() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, DiveGlassUnityPlayerActivity.class);
        return AndroidHost.start(main, null).get();
    }

    private static boolean key(Activity activity, int action, int code, int repeat) {
        // Down time and event time are both 0. repeat is the repeat count, which lets a test send
        // a held-key repeat.
        return activity.dispatchKeyEvent(new KeyEvent(0, 0, action, code, repeat));
    }

    @Test
    public void actionKeyShortAndLongPress() {
        Activity activity = startLauncher();
        // Holding key code 500 for 500 ms and releasing it sends one actionShort message. Both
        // events are consumed.
        assertTrue(key(activity, KeyEvent.ACTION_DOWN, 500, 0));
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertTrue(key(activity, KeyEvent.ACTION_UP, 500, 0));
        assertEquals(List.of("RealWearKeyReceiver.OnKey(actionShort)"), unityMessages());

        ShadowLog.clear();
        key(activity, KeyEvent.ACTION_DOWN, 500, 0);
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        // A repeat down event after 400 ms, then 200 ms more (600 ms held), has already sent
        // actionLong before release. The release 1000 ms later adds no second message.
        key(activity, KeyEvent.ACTION_DOWN, 500, 1);
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertEquals(List.of("RealWearKeyReceiver.OnKey(actionLong)"), unityMessages());
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        key(activity, KeyEvent.ACTION_UP, 500, 0);
        assertEquals(List.of("RealWearKeyReceiver.OnKey(actionLong)"), unityMessages());
    }

    @Test
    public void volumeKeysAreConsumedAndOtherKeysPassOn() {
        Activity activity = startLauncher();
        // Volume up and down are consumed, and each is reported once by key code: 24 and 25.
        assertTrue(key(activity, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP, 0));
        assertTrue(key(activity, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP, 0));
        assertTrue(key(activity, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN, 0));
        assertTrue(key(activity, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN, 0));
        assertEquals(List.of("RealWearKeyReceiver.OnKey(24)", "RealWearKeyReceiver.OnKey(25)"), unityMessages());

        // Back reaches the activity, which finishes.
        key(activity, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0);
        key(activity, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0);
        // Back is reported as OnKey(4), the third message, and is still passed on to the activity,
        // which then finishes.
        assertEquals("RealWearKeyReceiver.OnKey(4)", unityMessages().get(2));
        assertTrue(activity.isFinishing());
    }

    /** Picks with the browser and answers with the given result; returns the picker's request. */
    private IntentForResult pick(Activity activity, int resultCode, Intent data) {
        // Idling lets the launched fragment issue its picker start. That start is then answered as
        // if the picker activity had returned.
        FilePickerFragment.launch(activity, "video/*");
        ShadowLooper.idleMainLooper();
        IntentForResult request = AndroidHost.nextStart();
        shadowOf(activity).receiveResult(request.intent, resultCode, data);
        return request;
    }

    private static List<String> awaitPickerResult() throws InterruptedException {
        // Polls up to 300 times, sleeping 10 ms between main-looper idles, so results posted from
        // other threads can arrive. It stops at the first message list whose last entry is not a
        // progress report. After about three seconds it returns whatever was logged.
        for (int i = 0; i < 300; i++) {
            ShadowLooper.idleMainLooper();
            List<String> messages = unityMessages();
            if (!messages.isEmpty() && !messages.get(messages.size() - 1).contains("OnFileCopyProgress")) {
                return messages;
            }
            Thread.sleep(10);
        }
        return unityMessages();
    }

    private File picked(String name) {
        return new File(new File(app.getExternalCacheDir(), "picked"), name);
    }

    @Test
    public void pickedFileIsCopiedWithProgress() throws Exception {
        Robolectric.setupContentProvider(FileBrowserProvider.class, FileBrowserProvider.AUTHORITY);
        PackageInfo browser = new PackageInfo();
        browser.packageName = "com.realwear.filebrowser";
        shadowOf(app.getPackageManager()).installPackage(browser);
        File source = new File(app.getFilesDir(), "clip");
        // 300 KiB of bytes cycling through 0..255, large enough that the copy reports progress
        // more than once.
        byte[] bytes = new byte[300 * 1024];
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) i;
        Files.write(source.toPath(), bytes);
        File old = picked("old.mp4");
        File recent = picked("recent.mp4");
        old.getParentFile().mkdirs();
        Files.write(old.toPath(), bytes);
        // The old file is seven hours old and the recent one is one hour old. After a pick the old
        // one is deleted and the recent one kept, so stale copies are pruned by age.
        old.setLastModified(System.currentTimeMillis() - 7 * 3600_000L);
        Files.write(recent.toPath(), bytes);
        recent.setLastModified(System.currentTimeMillis() - 3600_000L);

        Activity activity = startLauncher();
        IntentForResult request = pick(activity, Activity.RESULT_OK,
                new Intent().setData(FileBrowserProvider.uriOf(source)));
        // With the browser package installed, the request goes straight to it as
        // ACTION_GET_CONTENT.
        assertEquals("com.realwear.filebrowser", request.intent.getPackage());
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.getAction());

        List<String> messages = awaitPickerResult();
        File copy = picked("clip.mp4");
        // The copy takes the source name plus ".mp4" in the picked cache directory. Its absolute
        // path is the last message, and its bytes match the source.
        assertEquals("NativeFilePickerBridge.OnFilePickedPath(" + copy.getAbsolutePath() + ")",
                messages.get(messages.size() - 1));
        assertArrayEquals(bytes, Files.readAllBytes(copy.toPath()));
        List<String> progress = messages.subList(0, messages.size() - 1);
        assertFalse(progress.isEmpty());
        for (String p : progress) {
            int pct = Integer.parseInt(p.replaceAll("\\D", ""));
            // Every earlier message is a progress report below 100; stripping the non-digits
            // leaves only the percentage, since the prefix has no digits.
            assertTrue(p, p.startsWith("NativeFilePickerBridge.OnFileCopyProgress(") && pct < 100);
        }
        assertFalse(old.exists());
        assertTrue(recent.exists());
    }

    @Test
    public void withoutBrowserAChooserAndCancelOrFailure() throws Exception {
        Robolectric.setupContentProvider(FileBrowserProvider.class, FileBrowserProvider.AUTHORITY);
        Activity activity = startLauncher();
        IntentForResult request = pick(activity, Activity.RESULT_CANCELED, null);
        // Without the browser package, the picker opens a system chooser instead.
        assertEquals(Intent.ACTION_CHOOSER, request.intent.getAction());
        assertEquals(List.of("NativeFilePickerBridge.OnFilePickCancelled()"), awaitPickerResult());

        ShadowLog.clear();
        pick(activity, Activity.RESULT_OK, null);
        // An OK result without data is treated the same as a cancel.
        assertEquals(List.of("NativeFilePickerBridge.OnFilePickCancelled()"), awaitPickerResult());

        ShadowLog.clear();
        File missing = new File(app.getFilesDir(), "gone.mp4");
        pick(activity, Activity.RESULT_OK, new Intent().setData(FileBrowserProvider.uriOf(missing)));
        List<String> messages = awaitPickerResult();
        assertEquals(1, messages.size());
        // A missing source gives exactly one OnFilePickFailed message with no progress reports.
        // The picked directory exists but holds no partial file.
        assertTrue(messages.get(0), messages.get(0).startsWith("NativeFilePickerBridge.OnFilePickFailed("));
        File[] left = new File(app.getExternalCacheDir(), "picked").listFiles();
        assertEquals(0, left.length);
    }

    @Test
    public void voiceCommandsReachUnityAndDirectivesFollowTheList() {
        Activity activity = AndroidHost.start(new Intent(app, UnityPlayerActivity.class), null).get();
        View root = activity.getWindow().getDecorView().getRootView();
        RealWearDirectivesApplier.initialize("Voice");
        // initialize sets the base directives on the root view. Its argument names the object that
        // receives voice commands, as the next message shows.
        assertEquals(BASE, root.getContentDescription());

        app.sendBroadcast(new Intent("com.realwear.wearhf.intent.action.SPEECH_EVENT").putExtra("command", "next"));
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("Voice.OnVoiceCommand(next)"), unityMessages());

        RealWearDirectivesApplier.addCommand("next");
        RealWearDirectivesApplier.addCommand("back");
        RealWearDirectivesApplier.addCommand("next");
        // Adding a command twice keeps one entry, and the commands keep the order of their first
        // addition.
        assertEquals(BASE + "|hf_commands:next,back", root.getContentDescription());
        RealWearDirectivesApplier.removeCommand("next");
        assertEquals(BASE + "|hf_commands:back", root.getContentDescription());
        RealWearDirectivesApplier.setCommands(new String[]{"a", null, "", "b", "a"});
        // setCommands drops null, empty and duplicate entries, so five inputs leave a and b, and
        // the count is 2.
        assertEquals(BASE + "|hf_commands:a,b", root.getContentDescription());
        assertEquals(2, RealWearDirectivesApplier.getCount());
        RealWearDirectivesApplier.clearCommands();
        assertEquals(BASE, root.getContentDescription());

        RealWearDirectivesApplier.addCommand("c");
        RealWearDirectivesApplier.dispose();
        // dispose clears the commands back to the base directives and stops the speech receiver,
        // so the later broadcast produces no message.
        assertEquals(BASE, root.getContentDescription());
        assertEquals(0, RealWearDirectivesApplier.getCount());
        ShadowLog.clear();
        app.sendBroadcast(new Intent("com.realwear.wearhf.intent.action.SPEECH_EVENT").putExtra("command", "next"));
        ShadowLooper.idleMainLooper();
        assertEquals(List.of(), unityMessages());

        RealWearDirectivesApplier.apply("hf_custom");
        // apply replaces the whole content description with the given string, without the base
        // directives. UnityPlayer.currentActivity still points at the started activity.
        assertEquals("hf_custom", root.getContentDescription());
        assertEquals(activity, UnityPlayer.currentActivity);
    }
}
