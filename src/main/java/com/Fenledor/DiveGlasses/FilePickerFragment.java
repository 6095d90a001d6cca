/*
 * Runs a one-shot file pick for Unity: launch() adds this fragment with no view, and onCreate
 * immediately starts an ACTION_GET_CONTENT request, aimed directly at the RealWear file browser
 * when that package is installed and wrapped in a chooser otherwise. onActivityResult takes the
 * returned Uri, removes the fragment, and passes only the application context to a background
 * thread. That thread purges stale files, chooses a destination name, streams the content into
 * picked/ under the cache root and reports progress. Every result reaches Unity through
 * sendToUnity, which posts to the main looper so the copy thread never calls Unity directly.
 */
package com.Fenledor.DiveGlasses;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * FilePickerFragment — Headless Fragment that opens the RealWear file picker
 * (or the system chooser) and copies the selected file to the app's cache
 * directory under picked/.
 *
 * All results are communicated to Unity via UnitySendMessage:
 *   OnFilePickedPath(String)   — absolute cache path, ready for File.Exists()
 *   OnFileCopyProgress(String) — percentage "0"-"99" (fired every 2%)
 *   OnFilePickFailed(String)   — exception string
 *   OnFilePickCancelled()      — user cancelled / intent returned null / launch failed
 *
 * Unity receiver: GameObject "NativeFilePickerBridge",
 *                 methods OnFilePickedPath(string), OnFileCopyProgress(string),
 *                 OnFilePickFailed(string), OnFilePickCancelled()
 *
 * Usage:
 *   FilePickerFragment.launch(currentActivity, "video/*");
 */
public class FilePickerFragment extends Fragment {

    private static final String TAG = "FilePickerFragment";

    /**
     * onActivityResult matches on this code and ignores results for any other request.
     */
    private static final int    PICK_FILE_REQUEST = 12345;
    private static final String ARG_MIME          = "mimeType";
    private static final String PICKED_DIR        = "picked";
    private static final int    BUFFER_SIZE       = 64 * 1024;  // 64 KB
    /**
     * A progress message is sent only once the percentage has risen at least this many points
     * above the last one reported.
     */
    private static final int    PROGRESS_STEP     = 2;
    /**
     * 6 × 60 × 60 × 1000 = 21,600,000 ms, so files in picked/ older than six hours are deleted
     * before each new copy.
     */
    private static final long   PURGE_AGE_MS      = 6L * 60L * 60L * 1000L;

    private static final String REALWEAR_FILEBROWSER_PKG = "com.realwear.filebrowser";
    private static final String UNITY_OBJECT = "NativeFilePickerBridge";

    /**
     * Static so that posts from the copy thread do not depend on this fragment, which is already
     * removed when the copy starts.
     */
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    // ─── Launch ───────────────────────────────────────────────────────────────

    public static void launch(Activity activity, String mimeType) {
        FilePickerFragment fragment = new FilePickerFragment();
        Bundle args = new Bundle();
        args.putString(ARG_MIME, mimeType);
        fragment.setArguments(args);
        // commitAllowingStateLoss lets the add go through even after the activity has saved its
        // state; the fragment is added by tag only, with no container.
        activity.getFragmentManager()
                .beginTransaction()
                .add(fragment, TAG)
                .commitAllowingStateLoss();
    }

    // ─── Lifecycle ────────────────────────────────────────────────────────────

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final String mime = (getArguments() != null)
                ? getArguments().getString(ARG_MIME, "*/*")
                : "*/*";

        boolean hasFileBrowser = false;
        try {
            // Throws NameNotFoundException when the package is absent, which leaves hasFileBrowser
            // false.
            getActivity().getPackageManager().getPackageInfo(REALWEAR_FILEBROWSER_PKG, 0);
            hasFileBrowser = true;
        } catch (PackageManager.NameNotFoundException ignored) { }

        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType(mime);
        // CATEGORY_OPENABLE asks for content that can be opened as a stream, which the copy needs
        // for openInputStream.
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        try {
            if (hasFileBrowser) {
                intent.setPackage(REALWEAR_FILEBROWSER_PKG);
                Log.i(TAG, "Launching RealWear FileBrowser for mime=" + mime);
                startActivityForResult(intent, PICK_FILE_REQUEST);
            } else {
                Log.i(TAG, "Launching system chooser for mime=" + mime);
                startActivityForResult(Intent.createChooser(intent, "Select file"), PICK_FILE_REQUEST);
            }
        } catch (Exception e) {
            Log.w(TAG, "startActivityForResult failed: " + e.getMessage());
            // A failed launch is reported to Unity as a cancellation, not as a failure.
            sendToUnity("OnFilePickCancelled", "");
            removeSelf();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode != PICK_FILE_REQUEST) return;

        // RESULT_CANCELED, null data and data without a Uri all end in the cancel path.
        Uri uri = (resultCode == Activity.RESULT_OK && data != null)
                ? data.getData() : null;

        if (uri == null) {
            sendToUnity("OnFilePickCancelled", "");
            removeSelf();
            return;
        }

        final String mime = (getArguments() != null)
                ? getArguments().getString(ARG_MIME, "*/*")
                : "*/*";

        Activity act = getActivity();
        // Falls back to Unity's current activity when the fragment is detached; only the
        // application context is kept, so the copy thread holds no activity.
        if (act == null) act = UnityPlayer.currentActivity;
        final Context appCtx = act.getApplicationContext();

        // The fragment is removed before the copy starts; the copy uses only static members and
        // appCtx.
        removeSelf();
        copyToCacheAsync(appCtx, uri, mime);
    }

    // ─── Copy to cache ────────────────────────────────────────────────────────

    private static void copyToCacheAsync(final Context context,
                                          final Uri uri,
                                          final String mimeType) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                InputStream is = null;
                OutputStream os = null;
                File destFile = null;
                try {
                    File root = cacheRoot(context);
                    File pickedDir = new File(root, PICKED_DIR);
                    // A directory that cannot be created throws, which routes to OnFilePickFailed.
                    if (!pickedDir.exists() && !pickedDir.mkdirs()) {
                        throw new IOException("mkdirs failed: " + pickedDir.getAbsolutePath());
                    }

                    purgeOldFiles(pickedDir);

                    String fileName = resolveFileName(context, uri, mimeType);
                    destFile = new File(pickedDir, fileName);
                    // Returns -1 when the size is unknown, and that turns progress reporting off.
                    long sizeHint = querySize(context, uri);

                    Log.i(TAG, "Copy start: " + uri + " → " + destFile.getAbsolutePath()
                            + " (" + sizeHint + " bytes)");

                    is = context.getContentResolver().openInputStream(uri);
                    if (is == null) throw new IOException("openInputStream returned null");
                    // FileOutputStream truncates an existing file, so a file already in picked/
                    // with the same name is overwritten.
                    os = new FileOutputStream(destFile);

                    byte[] buf = new byte[BUFFER_SIZE];
                    long total = 0;
                    int read;
                    int lastReported = -1;

                    while ((read = is.read(buf)) > 0) {
                        os.write(buf, 0, read);
                        total += read;
                        if (sizeHint > 0) {
                            // Example with sizeHint 10,000,000 and 65,536-byte reads: the first
                            // read gives 0, which is below -1 + 2, so nothing is sent. The second
                            // read gives 131,072 × 100 / 10,000,000 = 1, so "1" is sent, and the
                            // next report needs at least 3.
                            int pct = (int) ((total * 100L) / sizeHint);
                            if (pct >= lastReported + PROGRESS_STEP) {
                                // Capped at 99, so completion is signalled only by
                                // OnFilePickedPath, even when an understated size pushes pct past
                                // 100.
                                sendToUnity("OnFileCopyProgress", String.valueOf(Math.min(pct, 99)));
                                lastReported = pct;
                            }
                        }
                    }
                    os.flush();

                    Log.i(TAG, "Copy done: " + total + " bytes → " + destFile.getAbsolutePath());
                    sendToUnity("OnFilePickedPath", destFile.getAbsolutePath());

                } catch (Throwable tr) {
                    // Catching Throwable also covers errors such as running out of memory; the
                    // partial destination file is then deleted so no truncated copy is left
                    // behind.
                    Log.e(TAG, "Copy failed", tr);
                    if (destFile != null && destFile.exists()) {
                        //noinspection ResultOfMethodCallIgnored
                        destFile.delete();
                    }
                    sendToUnity("OnFilePickFailed", String.valueOf(tr));
                } finally {
                    closeQuietly(is);
                    closeQuietly(os);
                }
            }
        }, "DiveFilePickerCopy");
        t.start();
    }

    // ─── Helpers ──────────────────────────────────────────────────────────────

    private static File cacheRoot(Context context) {
        // Prefers the external cache, which is null when external storage is unavailable, and
        // falls back to internal cache.
        File dir = context.getExternalCacheDir();
        return (dir != null) ? dir : context.getCacheDir();
    }

    private static void purgeOldFiles(File dir) {
        File[] children = dir.listFiles();
        // listFiles returns null when dir is not a readable directory, and purging is then
        // skipped.
        if (children == null) return;
        long cutoff = System.currentTimeMillis() - PURGE_AGE_MS;
        for (File f : children) {
            // Only regular files are deleted; subdirectories are left alone.
            if (f.isFile() && f.lastModified() < cutoff) {
                //noinspection ResultOfMethodCallIgnored
                f.delete();
            }
        }
    }

    private static String resolveFileName(Context context, Uri uri, String mimeType) {
        String name = null;
        Cursor cursor = null;
        try {
            // A null projection returns all columns, and the DISPLAY_NAME column may be absent,
            // which leaves name null.
            cursor = context.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int idx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (idx >= 0) name = cursor.getString(idx);
            }
        } catch (Exception e) {
            Log.w(TAG, "resolveFileName query failed: " + e.getMessage());
        } finally {
            if (cursor != null) cursor.close();
        }

        if (name != null) {
            // Keeps the name a single path component. Example: "a/b?.mp4" becomes "a_b_.mp4".
            name = name.replace('/', '_').replace('\\', '_')
                       .replace('#', '_').replace('?', '_').trim();
        }

        // A missing, blank or "picked_file" name is replaced by "picked_" plus a yyyyMMdd_HHmmss
        // timestamp and an extension taken from the MIME type.
        if (name == null || name.isEmpty() || "picked_file".equals(name)) {
            String ts = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
            name = "picked_" + ts + defaultExtension(mimeType);
        } else if (name.lastIndexOf('.') <= 0) {
            name = name + defaultExtension(mimeType);
        }
        return name;
    }

    private static String defaultExtension(String mimeType) {
        if (mimeType == null) return ".bin";
        if (mimeType.contains("video")) return ".mp4";
        if (mimeType.contains("image")) return ".jpg";
        return ".bin";
    }

    private static long querySize(Context context, Uri uri) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int idx = cursor.getColumnIndex(OpenableColumns.SIZE);
                // A missing or null SIZE column falls through to -1.
                if (idx >= 0 && !cursor.isNull(idx)) return cursor.getLong(idx);
            }
        } catch (Exception e) {
            Log.w(TAG, "querySize failed: " + e.getMessage());
        } finally {
            if (cursor != null) cursor.close();
        }
        return -1;
    }

    private static void closeQuietly(Closeable c) {
        if (c == null) return;
        try { c.close(); } catch (IOException ignored) { }
    }

    /**
     * Posts to the main thread so this can be called from the copy thread; an empty value is sent
     * for cancellations.
     */
    private static void sendToUnity(final String method, final String value) {
        MAIN_HANDLER.post(new Runnable() {
            @Override public void run() {
                try {
                    UnityPlayer.UnitySendMessage(UNITY_OBJECT, method, value);
                } catch (Throwable t) {
                    Log.w(TAG, "UnitySendMessage(" + method + ") failed: " + t);
                }
            }
        });
    }

    private void removeSelf() {
        try {
            // Removal is skipped when the activity is gone or finishing, and any exception here is
            // swallowed.
            if (getActivity() != null && !getActivity().isFinishing()) {
                getFragmentManager()
                        .beginTransaction()
                        .remove(this)
                        .commitAllowingStateLoss();
            }
        } catch (Exception ignored) { }
    }
}
