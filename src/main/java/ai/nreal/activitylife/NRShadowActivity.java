/*
 * Shows a fixed layout and logs creation and configuration changes; otherwise behaves as a plain
 * Activity.
 */
package ai.nreal.activitylife;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

public class NRShadowActivity extends Activity {
    private static final int REQUEST = 1;
    private static final String TAG = "NRShadowActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nrshadow);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.i(TAG, "onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
    }
}
