package com.beltetec.glassesdisplayplugevent;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.view.Display;

/**
 * Tells the glasses display apart from the others: an external display apps may present on. The
 * app's own private virtual display never counts.
 */
public class GlassesInitSetting {
    private static final GlassesInitSetting INSTANCE = new GlassesInitSetting();
    private DisplayManager mDisplayManager;
    private final DisplayInfo mDisplayInfo = new DisplayInfo();

    public static GlassesInitSetting getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        mDisplayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
    }

    public boolean isXREALDisplay(Display display) {
        int flags = display.getFlags();
        return display.getDisplayId() != Display.DEFAULT_DISPLAY
                && (flags & Display.FLAG_PRESENTATION) != 0
                && (flags & Display.FLAG_PRIVATE) == 0;
    }

    /**
     * Rescans the displays; the result holds the first glasses display, or null.
     */
    public DisplayInfo checkDisplayInfo() {
        mDisplayInfo.hdmiDisplay = null;
        for (Display display : mDisplayManager.getDisplays()) {
            if (isXREALDisplay(display)) {
                mDisplayInfo.hdmiDisplay = display;
                break;
            }
        }
        return mDisplayInfo;
    }

    public static class DisplayInfo {
        private Display hdmiDisplay;

        public Display getHdmiDisplay() {
            return hdmiDisplay;
        }
    }
}
