/*
 * Captures the device's logcat output into timestamped files under a cache directory, on one
 * shared background thread. autoStart decides whether to call start, reading a JSON file in the
 * external cache directory first and manifest meta-data second. start creates the directory, the
 * HandlerThread and its Handler, then posts one copy task through writeLogcatToFile. The static
 * isRunning flag and mLogcatThread are shared with stop(), which clears both; the copy loop checks
 * them after each chunk and ends once either changes. writeLogcatToFile does nothing if it is
 * called before start has created the Handler.
 */
package com.beltetec.evapro.autologcat;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class AutoLogcatHelper {
    private static final String TAG = AutoLogcatHelper.class.getSimpleName();
    private static final String CACHE_PATH = "auto_log";
    /**
     * Set by start before the copy task is posted and cleared by stop; a second start while it is
     * true returns without opening another file.
     */
    private static boolean isRunning = false;
    /**
     * Non-null exactly when mHandler is non-null: start sets both together and stop clears both
     * together.
     */
    private static HandlerThread mLogcatThread = null;
    private static Handler mHandler = null;

    public static void start(Context context) {
        File cachePath = new File(context.getExternalCacheDir(), CACHE_PATH);
        start(context, cachePath);
    }

    public static void start(Context context, File cachePath) {
        Log.d(TAG, "start: cachePath=" + cachePath);
        if (cachePath == null) {
            cachePath = new File(context.getExternalCacheDir(), CACHE_PATH);
            Log.d(TAG, "start: cachePath=" + cachePath);
        }
        if (!cachePath.exists()) {
            cachePath.mkdirs();
        }

        // The thread is created once and reused by later starts until stop() clears it.
        if (mLogcatThread == null) {
            mLogcatThread = new HandlerThread(CACHE_PATH);
            mLogcatThread.start();
            mHandler = new Handler(mLogcatThread.getLooper());
        }
        // The name holds the four-digit year, then month and day joined, then hours, minutes and
        // seconds, so starts in different seconds get distinct files.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MMdd-HHmmss", Locale.getDefault());
        String nowTime = format.format(new Date());
        File logPath = new File(cachePath, "logcat_" + nowTime + ".log");

        Log.d(TAG, "start: logFile=" + logPath.getName());

        // Checked after the thread exists and the name is built, so a repeated start only logs and
        // leaves the running copy task writing to its earlier file.
        if (isRunning) {
            Log.e(TAG, "start: logcat is running.");
            return;
        }
        isRunning = true;
        writeLogcatToFile(logPath.getAbsolutePath());
    }

    /**
     * 自动打开logcat
     */
    public static void autoStart(Context context) {
        Log.d(TAG, "autoStart: ");
        if (context == null) {
            Log.d(TAG, "autoStart: context is null.");
            return;
        }
        // readConfigFile returns false both when the file says 0 and when nothing enables logging,
        // so in either case no thread is created here.
        if (!readConfigFile(context)) {
            Log.e(TAG, "start: read config file not start.");
            return;
        }
        start(context);
    }


    /**
     * 读取config配置信息，如果开启了，则返回true，开启logcat
     *
     * @return 是否开启logcat
     */
    private static boolean readConfigFile(Context context) {
        File filePath = context.getExternalCacheDir();
        File jsonFile = new File(filePath, "log_config.json");
        if (!jsonFile.exists()) {
            Log.e(TAG, "start: log_config.json not exist.");
            return readConfigManifest(context);
        }

        String jsonContent = readFileContent(jsonFile);
        Log.d(TAG, "readConfigFile: jsonContent=" + jsonContent);
        if (TextUtils.isEmpty(jsonContent)) {
            return readConfigManifest(context);
        }


        // Only the values 1 and 0 decide the result. A missing or non-numeric "auto" key throws
        // JSONException, and any other number falls through; both cases reach the manifest check
        // below.
        try {
            JSONObject jo = new JSONObject(jsonContent);
            int auto = jo.getInt("auto");
            Log.d(TAG, "readConfigFile: auto = " + auto);
            if (auto == 1) {
                Log.d(TAG, "readConfigFile: auto can start.");
                return true;
            } else if (auto == 0) {
                Log.d(TAG, "readConfigFile: auto not start.");
                return false;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return readConfigManifest(context);
    }


    /**
     * @return 是否开启logcat
     */
    private static boolean readConfigManifest(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo appInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = appInfo.metaData;
            if (bundle == null) {
                Log.d(TAG, "readConfigManifest: metaData is null.");
                return false;
            }
            // A non-integer meta-data value throws ClassCastException, which is caught below and
            // returns false.
            Integer autoLog = (Integer) bundle.get("autoLog");
            if (autoLog == null) {
                Log.d(TAG, "readConfigManifest: key auto_log is null.");
                return false;
            }
            Log.d(TAG, "readConfigSharePrefs: auto_log = " + autoLog);
            if (autoLog == 1) {
                return true;
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "readConfigSharePrefs: error .");
            return false;
        }
    }


    public static void stop() {
        Log.d(TAG, "stop: ");
        isRunning = false;
        // Acts only once start has created the thread, so stop before start, or a second stop,
        // only clears isRunning.
        if (mLogcatThread != null) {
            mLogcatThread.interrupt();
            mLogcatThread.quitSafely();
            mLogcatThread = null;
            // Drops tasks that have not started yet. A copy task already running keeps going until
            // its next read, then ends: its thread is no longer mLogcatThread, even after a new start.
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
    }

    public static void writeLogcatToFile(final String path) {
        Log.d(TAG, "writeLogcatToFile: start ");
        if (mHandler == null) {
            Log.e(TAG, "writeLogcatToFile: mHandler is null");
            return;
        }
        // Tasks run one at a time on the logcat thread, so a second posted task waits until the
        // current copy loop ends.
        mHandler.post(() -> {
            InputStream reader = null;
            FileOutputStream fileOutputStream = null;
            File file = new File(path);
            //只保留当天的日志
            deleteFileKeepToday(file.getParentFile());
            try {
                // Starts a logcat process and reads its standard output; copying ends at end of
                // stream, on a failed read, or when the loop breaks.
                reader = runtimeExec("logcat");
                fileOutputStream = new FileOutputStream(path);
                byte data[] = new byte[1024];
                //记录上次读取的长度
                int len = 0;
                // Each chunk of up to 1024 bytes is flushed at once. The chunk read when stop() is
                // called is still written before the loop breaks, and a later start() runs on a new
                // thread, so this loop still ends.
                while (-1 != (len = reader.read(data))) {
                    fileOutputStream.write(data, 0, len);
                    fileOutputStream.flush();
                    if (!isRunning || mLogcatThread != Thread.currentThread()) {
                        break;
                    }
                }
                Log.d(TAG, "writeLogcatToFile: end");
            } catch (Exception e) {
                Log.d(TAG, "read logcat process failed. message: " + e.getMessage());
            } finally {
                // Both streams are released whether the loop ended normally or by an exception; a
                // failed close is ignored.
                try {
                    if (fileOutputStream != null) {
                        fileOutputStream.close();
                    }
                    if (reader != null) {
                        reader.close();
                    }
                    Log.d(TAG, "writeLogcatToFile: release ");
                } catch (IOException e) {
                }
            }
        });
    }

    /**
     * 只保留当天生成的，其他的删除
     */
    public static void deleteFileKeepToday(File file) {
        // Recurses into subdirectories but deletes only files, so the directories themselves
        // remain.
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null) {
                for (File file1 : files) {
                    deleteFileKeepToday(file1);
                }
            }
        } else {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MMdd", Locale.getDefault());
            String nowTime = format.format(new Date());
            if (isCreatedToday(file, nowTime)) {
                Log.d(TAG, "deleteFileKeepToday:  " + file.getName() + " , today not  delete");
            } else {
                file.delete();
                Log.d(TAG, "deleteFileKeepToday: delete file " + file.getName());
            }
        }
    }

    /**
     * Compares the last-modified day, not the creation day. For example, a file last written
     * yesterday at 23:59 formats to yesterday's yyyy-MMdd string, differs from nowDate, and is
     * deleted.
     */
    private static boolean isCreatedToday(File file, String nowDate) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MMdd", Locale.getDefault());
        String curDate = format.format(new Date(file.lastModified()));
        return nowDate.equals(curDate);
    }


    private static InputStream runtimeExec(String cmd) throws IOException {
        Runtime runtime = Runtime.getRuntime();
        Process process = runtime.exec(cmd);
        return process.getInputStream();
    }

    /**
     * Reads with the platform default charset and appends "\n" after every line, including the
     * last. On an IOException it returns whatever was read before the failure, which may be empty.
     */
    public static String readFileContent(File file) {
        StringBuilder content = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)))) {
            String line;
            while ((line = reader.readLine()) != null) {
                content.append(line).append("\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return content.toString();
    }

}
