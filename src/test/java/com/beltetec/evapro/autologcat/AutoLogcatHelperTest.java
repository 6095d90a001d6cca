/*
 * Tests that AutoLogcatHelper copies the app's log into a single file named like
 * logcat_dddd-dddd-dddddd.log, and that it stops copying once stop is called. The tests also cover
 * a stop followed at once by a start, the autoStart decision taken from a JSON file and then from
 * manifest metadata, and deleteFileKeepToday. Most tests wait for the background copy by polling:
 * first for a file to appear in the target directory, then for a marker line to show up in it.
 * Every test ends with a stop so that no capture carries on into the next test.
 */
package com.beltetec.evapro.autologcat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.util.Log;

import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AutoLogcatHelperTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs after every test, so a capture that a failed assertion left running cannot write into
     * the next test's directories.
     */
    @After
    public void tearDown() {
        AutoLogcatHelper.stop();
    }

    private static File[] logs(File dir) {
        // listFiles returns null when the directory does not exist yet, which the next line turns
        // into an empty array so callers can test length at once.
        File[] files = dir.listFiles((d, name) -> name.matches("logcat_\\d{4}-\\d{4}-\\d{6}\\.log"));
        return files == null ? new File[0] : files;
    }

    private static String awaitContent(File file, String text) throws Exception {
        String content = "";
        // Polls up to 500 times at 10 ms, about five seconds, and returns the last content read;
        // the caller decides whether the text being absent is a failure.
        for (int i = 0; i < 500 && !content.contains(text); i++) {
            Thread.sleep(10);
            // Before the copy creates the file, this reads as empty instead of throwing.
            content = file.exists() ? new String(Files.readAllBytes(file.toPath())) : "";
        }
        return content;
    }

    /** Starts the capture into dir and returns its file once a marker has reached it. */
    private File startCopy(File dir, String marker) throws Exception {
        // The marker is logged only after start, so finding it proves the copy reads live log
        // lines and not just earlier ones.
        AutoLogcatHelper.start(app, dir);
        Log.i("Marker", marker);
        // The copy creates its file asynchronously, so the first listing can be empty.
        for (int i = 0; i < 500 && logs(dir).length == 0; i++) Thread.sleep(10);
        File log = logs(dir)[0];
        // Copied lines have the form level letter, slash, tag, colon, message, as in "I/Marker:
        // first line".
        assertTrue(awaitContent(log, "I/Marker: " + marker).contains("I/Marker: " + marker));
        return log;
    }

    @Test
    public void startWritesTheAppLogUntilStopped() throws Exception {
        File dir = new File(app.getCacheDir(), "logs");
        File log = startCopy(dir, "first line");

        // The pause lasts more than a second, yet exactly one file must remain: a second start
        // while a capture runs opens no new file.
        Thread.sleep(1100);
        AutoLogcatHelper.start(app, dir);
        assertEquals(1, logs(dir).length);

        AutoLogcatHelper.stop();
        Log.i("Marker", "read when stopped");
        // The result is not asserted; this only gives the copy time to read what was logged around
        // the stop before the check below.
        awaitContent(log, "read when stopped");
        Thread.sleep(200);
        Log.i("Marker", "after the end");
        Thread.sleep(300);
        // A line logged well after stop must never reach the file.
        assertFalse(new String(Files.readAllBytes(log.toPath())).contains("after the end"));
    }

    @Test
    public void startRightAfterStopEndsTheOldCopy() throws Exception {
        File old = startCopy(new File(app.getCacheDir(), "before"), "first line");
        File after = new File(app.getCacheDir(), "after");
        // Nothing reaches the log between the two calls, so the old copy reads no chunk in between.
        PrintStream appLog = ShadowLog.stream;
        // The stream is put back in the finally block even if stop or start throws, so later log
        // lines reach the log again.
        ShadowLog.stream = null;
        try {
            AutoLogcatHelper.stop();
            AutoLogcatHelper.start(app, after);
        } finally {
            ShadowLog.stream = appLog;
        }
        Log.i("Marker", "restarted");
        // The old copy may still read one last chunk after the restart; this waits for that before
        // testing that it then ends.
        awaitContent(old, "restarted");
        Thread.sleep(200);
        Log.i("Marker", "after the restart");
        for (int i = 0; i < 500 && logs(after).length == 0; i++) Thread.sleep(10);
        assertTrue(awaitContent(logs(after)[0], "after the restart").contains("after the restart"));
        Thread.sleep(300);
        // The new line must reach only the new capture's file, proving the old reader ended and
        // did not keep copying alongside the new one.
        assertFalse(new String(Files.readAllBytes(old.toPath())).contains("after the restart"));
    }

    private boolean autoStartsWith(String config) throws Exception {
        // The config file lives in the external cache directory, and null means the test removes
        // it to cover the absent-file case.
        File json = new File(app.getExternalCacheDir(), "log_config.json");
        if (config == null) {
            json.delete();
        } else {
            Files.write(json.toPath(), config.getBytes());
        }
        File dir = new File(app.getExternalCacheDir(), "auto_log");
        // Files left by an earlier call are deleted so the count below reflects only this call.
        for (File f : logs(dir)) f.delete();
        AutoLogcatHelper.autoStart(app);
        // Waits at most about one second, because a disabled capture never creates a file and the
        // loop must end.
        for (int i = 0; i < 100 && logs(dir).length == 0; i++) Thread.sleep(10);
        AutoLogcatHelper.stop();
        // True only when exactly one file was created, meaning autoStart began a capture.
        return logs(dir).length == 1;
    }

    @Test
    public void autoStartFollowsTheConfigFileThenTheManifest() throws Exception {
        // Without manifest metadata, only a numeric auto of 1 starts the capture; 0, a missing
        // file and a non-numeric value all leave it off.
        assertTrue(autoStartsWith("{\"auto\":1}"));
        assertFalse(autoStartsWith("{\"auto\":0}"));
        assertFalse(autoStartsWith(null));
        assertFalse(autoStartsWith("{\"auto\":\"x\"}"));

        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putInt("autoLog", 1);
        // With autoLog set to 1 in the manifest, a missing or unparsable file falls back to the
        // manifest, but an explicit 0 in the file still wins.
        assertTrue(autoStartsWith(null));
        assertTrue(autoStartsWith("not json"));
        assertFalse(autoStartsWith("{\"auto\":0}"));
    }

    @Test
    public void deleteFileKeepTodayKeepsOnlyTodaysFiles() throws Exception {
        File dir = new File(app.getCacheDir(), "old_logs");
        File sub = new File(dir, "sub");
        sub.mkdirs();
        File today = new File(dir, "today.log");
        File yesterday = new File(sub, "yesterday.log");
        Files.write(today.toPath(), new byte[]{1});
        Files.write(yesterday.toPath(), new byte[]{1});
        // Dated exactly 24 hours back, so the file counts as yesterday's regardless of the time of
        // day the test runs.
        yesterday.setLastModified(System.currentTimeMillis() - 24 * 3600_000L);
        AutoLogcatHelper.deleteFileKeepToday(dir);
        assertTrue(today.exists());
        assertFalse(yesterday.exists());
        // Deletion reaches files in subdirectories but leaves the directories themselves in place.
        assertTrue(sub.isDirectory());
    }
}
