/*
 * Keeps a static list of voice command strings with no duplicates and publishes it, together with
 * a fixed set of hf_ directives, as the content description of the current Unity activity's root
 * view. initialize stores the target object name, replaces any earlier receiver with a new one on
 * the application context, and forwards each speech event's command extra to that Unity object's
 * OnVoiceCommand method. When the list changes, the string is rebuilt under the list lock and the
 * view write runs on the UI thread. apply skips the list and writes a caller-given string
 * directly. All state is static and shared by every caller.
 */
package com.Fenledor.DiveGlasses;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
import android.view.View;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

/**
 * 注册并监听 RealWear HF 的 SPEECH_EVENT 广播，在收到识别命令时通过
 * UnitySendMessage 回调 Unity 的 MonoBehaviour（objectName 由 Unity 在
 * 初始化时传入）。
 *
 * 同时 contentDescription 仍然设一份 hf_ 指令。
 *
 * 使用样板（Unity C#）：
 *   #if UNITY_ANDROID && !UNITY_EDITOR
 *   AndroidJavaClass cls = new AndroidJavaClass(
 *       "com.Fenledor.DiveGlasses.RealWearDirectivesApplier");
 *   cls.CallStatic("initialize", gameObject.name);
 *   #endif
 *
 *   // 命令到达时调用：
 *   public void OnVoiceCommand(string command) { ... }
 */
public class RealWearDirectivesApplier {

    private static final String TAG = "RealWearDirectives";

    // HF 系统广播 action
    private static final String ACTION_SPEECH_EVENT =
            "com.realwear.wearhf.intent.action.SPEECH_EVENT";
    /**
     * Intent extra key read by the receiver; events without it are ignored.
     */
    private static final String EXTRA_COMMAND = "command";

    // 固定的 HF 指令（hf_no_overlay 等），每次都放在 contentDescription 开头。
    private static final String BASE_DIRECTIVES =
            "hf_no_overlay|hf_no_number|hf_broadcast_results|hf_make_clickable"
            + "|hf_hide_help|hf_no_ptt_home";

    /**
     * At most one receiver is held: initialize unregisters the previous one before creating a new
     * one, and dispose drops it.
     */
    private static BroadcastReceiver sReceiver;
    /**
     * Read by the receiver on each event; it is null after dispose, so events arriving then are
     * dropped.
     */
    private static String sUnityObjectName;

    // 当前已注册的命令列表。命令变化时重新拼 contentDescription。
    private static final List<String> sCommands = new ArrayList<>();

    /**
     * 注册 receiver + 设初始 contentDescription。
     * @param unityObjectName 接收 UnitySendMessage 的 GameObject 名字。
     */
    public static void initialize(final String unityObjectName) {
        // Set before the activity check, so the name is kept even when initialize returns early
        // without registering.
        sUnityObjectName = unityObjectName;

        Activity activity = UnityPlayer.currentActivity;
        if (activity == null) {
            Log.w(TAG, "initialize: UnityPlayer.currentActivity is null");
            return;
        }
        // dispose also unregisters through getApplicationContext, so registration and
        // unregistration use the same context.
        final Context ctx = activity.getApplicationContext();

        // Calling initialize again replaces the old receiver; an exception from unregistering,
        // such as for a receiver that was never registered, is swallowed so re-initialisation goes
        // on.
        if (sReceiver != null) {
            try { ctx.unregisterReceiver(sReceiver); } catch (Exception e) {}
            sReceiver = null;
        }

        sReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Drops any intent whose action is not the speech event action.
                if (!ACTION_SPEECH_EVENT.equals(intent.getAction())) return;
                String command = intent.getStringExtra(EXTRA_COMMAND);
                // A missing command or a cleared target ends the event without logging.
                if (command == null || sUnityObjectName == null) return;
                Log.i(TAG, "SPEECH_EVENT → " + command);
                try {
                    // Example: a speech event with command "next" calls OnVoiceCommand("next") on
                    // the GameObject named in initialize; a failed send is only logged and does
                    // not leave onReceive.
                    UnityPlayer.UnitySendMessage(sUnityObjectName, "OnVoiceCommand", command);
                } catch (Exception e) {
                    Log.w(TAG, "UnitySendMessage failed: " + e.getMessage());
                }
            }
        };
        IntentFilter filter = new IntentFilter(ACTION_SPEECH_EVENT);
        ctx.registerReceiver(sReceiver, filter);
        Log.i(TAG, "initialize: receiver registered, target=" + unityObjectName);

        // 补齐初始 contentDescription（即使没有命令也要设上固定的 hf_ 指令）
        updateContentDescription();
    }

    /**
     * 注销 receiver 并清空命令。
     */
    public static void dispose() {
        Activity activity = UnityPlayer.currentActivity;
        // Without an activity the receiver is not unregistered, but the reference is still cleared
        // below.
        if (activity != null && sReceiver != null) {
            try { activity.getApplicationContext().unregisterReceiver(sReceiver); } catch (Exception e) {}
        }
        sReceiver = null;
        sUnityObjectName = null;
        synchronized (sCommands) { sCommands.clear(); }
        // Resets the content description to the base directives alone, since the list is now
        // empty.
        updateContentDescription();
    }

    /**
     * 注册一条 HF 语音命令。同名命令会合并。
     */
    public static void addCommand(final String command) {
        // Null and empty commands are ignored and no update is posted.
        if (command == null || command.isEmpty()) return;
        synchronized (sCommands) {
            // Matching uses equals, so it is case-sensitive; a duplicate leaves the list unchanged
            // and posts no update.
            if (sCommands.contains(command)) return;
            sCommands.add(command);
        }
        // Called outside the lock; updateContentDescription takes the lock itself.
        updateContentDescription();
    }

    /**
     * 反注册一条 HF 语音命令。
     */
    public static void removeCommand(final String command) {
        if (command == null) return;
        boolean removed;
        // add and setCommands never store duplicates, so removing the first equal entry removes it
        // fully; with no match nothing is posted.
        synchronized (sCommands) { removed = sCommands.remove(command); }
        if (removed) updateContentDescription();
    }

    /**
     * 全量清空语音命令，保留 receiver 注册。
     */
    public static void clearCommands() {
        boolean hadAny;
        synchronized (sCommands) {
            hadAny = !sCommands.isEmpty();
            sCommands.clear();
        }
        // No UI update is posted when the list was already empty.
        if (hadAny) updateContentDescription();
    }

    /**
     * 批量覆盖所有命令。null 或空字符串的项会被跳过，重复项会合并。
     */
    public static void setCommands(String[] newCommands) {
        synchronized (sCommands) {
            // Clearing and refilling happen under one lock, so no reader sees a half-filled list.
            sCommands.clear();
            if (newCommands != null) {
                for (String c : newCommands) {
                    // Example: {"a", null, "", "a", "b"} leaves [a, b].
                    if (c != null && !c.isEmpty() && !sCommands.contains(c)) sCommands.add(c);
                }
            }
        }
        // Posted even when the new list equals the old one.
        updateContentDescription();
    }

    /**
     * 当前已注册命令数量。
     */
    public static int getCount() {
        synchronized (sCommands) { return sCommands.size(); }
    }

    /**
     * 把当前 sCommands 拼成 contentDescription，调用 setContentDescription 覆盖旧值。
     */
    private static void updateContentDescription() {
        Activity activity = UnityPlayer.currentActivity;
        if (activity == null) {
            Log.w(TAG, "updateContentDescription: activity null");
            return;
        }
        final String directives;
        synchronized (sCommands) {
            // Example: commands [next, back] give BASE_DIRECTIVES + "|hf_commands:next,back"; an
            // empty list gives BASE_DIRECTIVES alone.
            StringBuilder sb = new StringBuilder(BASE_DIRECTIVES);
            if (!sCommands.isEmpty()) {
                sb.append("|hf_commands:");
                for (int i = 0; i < sCommands.size(); i++) {
                    if (i > 0) sb.append(",");
                    sb.append(sCommands.get(i));
                }
            }
            // The string is built under the lock and captured as final, so the UI-thread runnable
            // never reads the shared list.
            directives = sb.toString();
        }
        // View changes must happen on the UI thread; runOnUiThread runs the task at once when
        // already on it and posts it otherwise.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    View rootView = activity.getWindow().getDecorView().getRootView();
                    if (rootView == null) {
                        Log.w(TAG, "decorView.rootView is null");
                        return;
                    }
                    // 确保根视图可点击（设一个空的点击监听）。
                    if (!rootView.isClickable()) {
                        // Done only when the view is not already clickable, so a view that is
                        // already clickable keeps its own listener.
                        rootView.setClickable(true);
                        rootView.setOnClickListener(new View.OnClickListener() {
                            @Override public void onClick(View v) {}
                        });
                    }
                    // Replaces the whole previous value, including any string written by apply.
                    rootView.setContentDescription(directives);
                    Log.i(TAG, "contentDescription set: " + directives);
                } catch (Exception e) {
                    Log.w(TAG, "setContentDescription failed: " + e.getMessage());
                }
            }
        });
    }

    /**
     * 旧 API 兼容：直接覆盖 contentDescription（不走增量拼装）。新调用方应使用
     * addCommand/removeCommand/setCommands 维护命令列表。
     */
    public static void apply(final String directives) {
        // Without an activity the call does nothing and writes no log.
        Activity activity = UnityPlayer.currentActivity;
        if (activity == null) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    View rootView = activity.getWindow().getDecorView().getRootView();
                    if (rootView != null) {
                        // This value lasts only until the next list change, which writes
                        // BASE_DIRECTIVES plus the commands over it.
                        rootView.setContentDescription(directives);
                        Log.i(TAG, "apply (legacy): " + directives);
                    }
                } catch (Exception e) {
                    Log.w(TAG, "apply failed: " + e.getMessage());
                }
            }
        });
    }

    /**
     * 空操作，只打一条日志。
     */
    public static void hideWebViewsFromAccessibility() {
        Log.i(TAG, "hideWebViewsFromAccessibility (no-op in new implementation)");
    }
}
