/*
 * The start: plays Android's launcher under Robolectric and prints the app's log.
 * mvn -q test -Dtest=Launcher                 starts the manifest's MAIN/LAUNCHER activity;
 * mvn -q test -Dtest=Launcher -Dstart=glasses attaches a glasses display and starts the XR entry
 * activity as the glasses launcher does, then each activity the app asks for, until the fake
 * activity runs on the glasses display.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.hardware.display.DisplayManager;
import android.provider.Settings;
import android.view.Display;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        String result = "";
        try {
            if ("glasses".equals(System.getProperty("start"))) {
                result = startOnGlasses(app);
            } else {
                Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                        .setPackage(app.getPackageName());
                ResolveInfo info = app.getPackageManager().queryIntentActivities(main, 0).get(0);
                main.setClassName(info.activityInfo.packageName, info.activityInfo.name)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                AndroidHost.start(main, null);
            }
        } finally {
            for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
                System.out.println(item.tag + ": " + item.msg);
            }
            System.out.println(result);
        }
    }

    /** Glasses plugged in: the glasses launcher starts NRXRActivity with its two extras. */
    static String startOnGlasses(Application app) {
        int id = ShadowDisplayManager.addDisplay("w1920dp-h1080dp", Display.TYPE_EXTERNAL);
        DisplayManager dm = app.getSystemService(DisplayManager.class);
        shadowOf(dm.getDisplay(id)).setName("Glasses");
        shadowOf(dm.getDisplay(id)).setFlags(Display.FLAG_PRESENTATION);

        Intent entry = new Intent().setClassName(app, "ai.nreal.activitylife.NRXRActivity")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(Intent.EXTRA_INTENT, new Intent(Intent.ACTION_MAIN))
                .putExtra("common_service_params", "{}");
        Activity entryActivity = AndroidHost.start(entry, null).get();

        ShadowActivity.IntentForResult next;
        while ((next = AndroidHost.nextStart()) != null) {
            if (Settings.ACTION_MANAGE_OVERLAY_PERMISSION.equals(next.intent.getAction())) {
                // The user allows the overlay and goes back.
                ShadowSettings.setCanDrawOverlays(true);
                shadowOf(entryActivity).receiveResult(next.intent, Activity.RESULT_OK, null);
                continue;
            }
            Activity started = AndroidHost.start(next.intent, next.options).get();
            if (started.getClass().getName().equals("ai.nreal.activitylife.NRFakeActivity")) {
                return "Launcher: NRFakeActivity resumed on display "
                        + started.getDisplay().getDisplayId() + " (" + started.getDisplay().getName() + ")";
            }
        }
        return "Launcher: the fake activity was not started";
    }
}
