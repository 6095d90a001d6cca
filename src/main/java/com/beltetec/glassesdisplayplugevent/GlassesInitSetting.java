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
     * Rescans the displays; the result holds the first glasses display, or null (also before init).
     */
    public DisplayInfo checkDisplayInfo() {
        if (mDisplayManager == null) {
            return new DisplayInfo(null);
        }
        for (Display display : mDisplayManager.getDisplays()) {
            if (isXREALDisplay(display)) {
                return new DisplayInfo(display);
            }
        }
        return new DisplayInfo(null);
    }

    public static class DisplayInfo {
        private final Display hdmiDisplay;

        DisplayInfo(Display hdmiDisplay) {
            this.hdmiDisplay = hdmiDisplay;
        }

        public Display getHdmiDisplay() {
            return hdmiDisplay;
        }
    }
}
