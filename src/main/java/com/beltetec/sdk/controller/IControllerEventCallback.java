package com.beltetec.sdk.controller;

import android.os.Bundle;

/**
 * Receives a device's input: touch packets under "touch_event", 3DF data under "data_event".
 */
public interface IControllerEventCallback {
    void onTouchEvent(Bundle bundle);

    void on3DFEvent(Bundle bundle);
}
