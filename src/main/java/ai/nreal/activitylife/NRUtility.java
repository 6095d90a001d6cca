/*
 * Static helpers: one scans the attached USB devices for a fixed table of vendor and product IDs,
 * and four drive a UnityPlayer's lifecycle by reflection. Each lifecycle helper tries a public
 * method through getMethod, then a declared method of the same name, then a declared fallback
 * method, and returns true at the first call that completes without an exception. If all three
 * fail it logs a warning and returns false. Stop and pause share the fallback pause, while start
 * and resume share the fallback resume.
 */
package ai.nreal.activitylife;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;

public class NRUtility {
    static String TAG = NRUtility.class.getSimpleName();
    /**
     * Check if usb > nrealLight glasses connected
     *
     * @param context context
     * @return boolean for the usb state
     */
    public static boolean isXRGlassesUSBConnected(Context context) {
        // getDeviceList maps device names to UsbDevice objects; only the values are walked.
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        HashMap deviceList = usbManager.getDeviceList();
        Iterator deviceIterator = deviceList.values().iterator();
        while (deviceIterator.hasNext()) {
            UsbDevice usbDevice = (UsbDevice) deviceIterator.next();
            int vid = usbDevice.getVendorId();
            int pid = usbDevice.getProductId();
            // Each device's IDs are logged before matching, including devices that do not match.
            Log.i(TAG, "isXRGlassesUSBConnected: vid="+vid+", pid="+pid);
            // && binds tighter than ||, so each line is one vendor and product pair that must both
            // match.
            if (vid == 0x0483 && pid == 0x5740
                    || vid == 0x05A9 && pid == 0x0680
                    || vid == 0x0bda && pid == 0x4b77
                    || vid == 0x0817 && pid == 0x0909
                    || vid == 0x0486 && pid == 0x573c) {
                return true;
            } else if (vid == 0x3318) {
                // any device of vendor 0x3318 is supported
                return true;
            } else if (vid==0x5343 && pid==0x0200)
            {
                // supported
                return true;
            }
        }
        // An empty device list or one with no match reaches this false.
        return false;
    }

    /***
     * UnityPlayer恢复激活状态，依次反射调用公共onStart、声明的onStart、声明的resume
     * @param player
     * @return true表示调用成功；false表示调用异常
     */
    public static boolean startUnityPlayer(final UnityPlayer player)
    {
        // A null player throws NullPointerException here, outside the try, so it is not turned
        // into false.
        final Class<?> cls = player.getClass();
        try {
            //反射获取方法，调用 onStart
            Method method = cls.getMethod("onStart");
            method.setAccessible(true);  //只得屏蔽 Java 权限检查开关。若不设置，在调用private方法时会抛IllegalAccessException异常
            // Exceptions thrown inside the invoked method are caught too, so a method that exists
            // but fails also falls through to the next try.
            method.invoke(player);
            return true;
        } catch (Exception e) {
            try {
                // getDeclaredMethod sees any access level but only methods declared on the
                // player's own runtime class, not inherited ones.
                Method method = cls.getDeclaredMethod("onStart");
                method.setAccessible(true);  //只得屏蔽 Java 权限检查开关。若不设置，在调用private方法时会抛IllegalAccessException异常
                method.invoke(player);
                return true;
            } catch (Exception e2) {
                try {
                    // Last resort; the same resume is the final fallback of resumeUnityPlayer.
                    Method method = cls.getDeclaredMethod("resume");
                    method.setAccessible(true);  //只得屏蔽 Java 权限检查开关。若不设置，在调用private方法时会抛IllegalAccessException异常
                    method.invoke(player);
                    return true;
                } catch (Exception e3) {
                    Log.w(TAG, "startUnityPlayer failed.");
                    return false;
                }
            }
        }
    }

    /***
     * UnityPlayer停止激活状态，依次反射调用公共onStop、声明的onStop、声明的pause
     * @param player
     * @return true表示调用成功；false表示调用异常
     */
    public static boolean stopUnityPlayer(final UnityPlayer player)
    {
        // Same three-step lookup as startUnityPlayer, ending in pause instead of resume.
        final Class<?> cls = player.getClass();
        try {
            //反射获取方法，调用 onStop
            Method method = cls.getMethod("onStop");
            method.setAccessible(true);  //只得屏蔽 Java 权限检查开关。若不设置，在调用private方法时会抛IllegalAccessException异常
            method.invoke(player);
            return true;
        } catch (Exception e) {
            try {
                Method method = cls.getDeclaredMethod("onStop");
                method.setAccessible(true);  //只得屏蔽 Java 权限检查开关。若不设置，在调用private方法时会抛IllegalAccessException异常
                method.invoke(player);
                return true;
            } catch (Exception e2) {
                try {
                    // pauseUnityPlayer ends in this same pause, so when onStop cannot be reached,
                    // a stop acts like a pause.
                    Method method = cls.getDeclaredMethod("pause");
                    method.setAccessible(true);  //只得屏蔽 Java 权限检查开关。若不设置，在调用private方法时会抛IllegalAccessException异常
                    method.invoke(player);
                    return true;
                } catch (Exception e3) {
                    Log.w(TAG, "stopUnityPlayer failed.");
                    return false;
                }
            }
        }
    }

    /***
     * UnityPlayer暂停，依次反射调用公共onPause、声明的onPause、声明的pause
     * @param player
     * @return true表示调用成功；false表示调用异常
     */
    public static boolean pauseUnityPlayer(final UnityPlayer player)
    {
        // Same three-step lookup, trying onPause first and pause last.
        final Class<?> cls = player.getClass();
        try {
            //反射获取方法，调用 onPause
            Method method = cls.getMethod("onPause");
            method.setAccessible(true);  //只得屏蔽 Java 权限检查开关。若不设置，在调用private方法时会抛IllegalAccessException异常
            method.invoke(player);
            return true;
        } catch (Exception e) {
            try {
                Method method = cls.getDeclaredMethod("onPause");
                method.setAccessible(true);  //只得屏蔽 Java 权限检查开关。若不设置，在调用private方法时会抛IllegalAccessException异常
                method.invoke(player);
                return true;
            } catch (Exception e2) {
                try {
                    Method method = cls.getDeclaredMethod("pause");
                    method.setAccessible(true);  //只得屏蔽 Java 权限检查开关。若不设置，在调用private方法时会抛IllegalAccessException异常
                    method.invoke(player);
                    return true;
                } catch (Exception e3) {
                    Log.w(TAG, "pauseUnityPlayer failed.");
                    return false;
                }
            }
        }
    }

    /***
     * UnityPlayer恢复，依次反射调用公共onResume、声明的onResume、声明的resume
     * @param player
     * @return true表示调用成功；false表示调用异常
     */
    public static boolean resumeUnityPlayer(final UnityPlayer player)
    {
        // Same three-step lookup, trying onResume first and resume last.
        final Class<?> cls = player.getClass();
        try {
            //反射获取方法，调用 onResume
            Method method = cls.getMethod("onResume");
            method.setAccessible(true);  //只得屏蔽 Java 权限检查开关。若不设置，在调用private方法时会抛IllegalAccessException异常
            method.invoke(player);
            return true;
        } catch (Exception e) {
            try {
                Method method = cls.getDeclaredMethod("onResume");
                method.setAccessible(true);  //只得屏蔽 Java 权限检查开关。若不设置，在调用private方法时会抛IllegalAccessException异常
                method.invoke(player);
                return true;
            } catch (Exception e2) {
                try {
                    Method method = cls.getDeclaredMethod("resume");
                    method.setAccessible(true);  //只得屏蔽 Java 权限检查开关。若不设置，在调用private方法时会抛IllegalAccessException异常
                    method.invoke(player);
                    return true;
                } catch (Exception e3) {
                    Log.w(TAG, "resumeUnityPlayer failed.");
                    return false;
                }
            }
        }
    }
}
