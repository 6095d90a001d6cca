package ai.nreal.activitylife;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

/**
 * Entry activity started by the glasses launcher. NRXRApp starts the Unity activity from its
 * resume and asks through it for the overlay permission that multi-resume needs.
 */
public class NRXRActivity extends Activity {
    private static final String TAG = "NRXRActivity";
    private static final int REQUEST_DRAW_OVERLAY = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NRXRApp.getInstance().init(this);
    }

    public void requestDrawOverlay() {
        Log.i(TAG, "requestDrawOverlay");
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + getPackageName()));
        startActivityForResult(intent, REQUEST_DRAW_OVERLAY);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_DRAW_OVERLAY) {
            NRXRApp.getInstance().onGrantDrawOverlay();
        }
    }
}
