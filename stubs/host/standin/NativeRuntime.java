/*
 * Stand-in for the app's native runtime, which is not here: one Robolectric shadow per class with
 * native methods. Each native call is logged under the tag "Native" as name(arguments), byte
 * arrays as their values; tests and runs read that log.
 */
package standin;

import android.graphics.SurfaceTexture;
import android.media.ImageReader;
import android.util.Log;
import android.view.Surface;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;

/**
 * Replaces the named native methods of the listed classes with Robolectric shadows that only
 * record the call: call writes name(arguments) at info level under TAG, with byte arrays expanded
 * by Arrays.toString and other values by String.valueOf, so a null argument shows as null; every
 * int-returning method then answers 0, and no handle or argument is checked. calls reads these
 * messages back from ShadowLog in logging order, and any other message logged under the same tag
 * would appear there too.
 */
public final class NativeRuntime {
    public static final String TAG = "Native";

    static int call(String name, Object... args) {
        StringBuilder sb = new StringBuilder(name).append('(');
        for (int i = 0; i < args.length; i++) {
            if (i > 0) sb.append(", ");
            sb.append(args[i] instanceof byte[] ? Arrays.toString((byte[]) args[i]) : String.valueOf(args[i]));
        }
        Log.i(TAG, sb.append(')').toString());
        return 0;
    }

    /** The native calls logged so far, oldest first. */
    public static List<String> calls() {
        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(TAG)) {
            calls.add(item.msg);
        }
        return calls;
    }

    @Implements(com.beltetec.chameleon.ImageListener.class)
    public static class ImageListenerShadow {
        @Implementation
        protected void nativeOnImageAvailale(long nativeHandle, long userData, ImageReader reader) {
            call("nativeOnImageAvailale", nativeHandle, userData, reader);
        }
    }

    @Implements(com.beltetec.chameleon.SurfaceListener.class)
    public static class ChameleonSurfaceListenerShadow {
        @Implementation
        protected void nativeOnSurfaceFrameAvailale(long nativeHandle, long userData, SurfaceTexture texture) {
            call("nativeOnSurfaceFrameAvailale", nativeHandle, userData, texture);
        }
    }

    @Implements(com.beltetec.sdk.display.GlassesDisplay.class)
    public static class GlassesDisplayShadow {
        @Implementation
        protected int nativeOnControllerSufaceCreate(long handle, Surface surface) {
            return call("nativeOnControllerSufaceCreate", handle, surface);
        }

        @Implementation
        protected int nativeOnControllerSufaceDestroy(long handle, Surface surface) {
            return call("nativeOnControllerSufaceDestroy", handle, surface);
        }

        @Implementation
        protected int nativeRunOnGlassesDisplay(long handle, View checkView) {
            return call("nativeRunOnGlassesDisplay", handle, checkView);
        }
    }

    @Implements(com.beltetec.sdk.display.GlassesListener.class)
    public static class GlassesListenerShadow {
        @Implementation
        protected int nativeGlassesDisplayOnShow(long handle) {
            return call("nativeGlassesDisplayOnShow", handle);
        }

        @Implementation
        protected int nativeGlassesDisplayOnCancel(long handle) {
            return call("nativeGlassesDisplayOnCancel", handle);
        }
    }

    @Implements(com.beltetec.sdk.display.PrimaryDisplayListener.class)
    public static class PrimaryDisplayListenerShadow {
        @Implementation
        protected int nativePrimaryDisplayEvent(long handle, int id, int type) {
            return call("nativePrimaryDisplayEvent", handle, id, type);
        }
    }

    @Implements(com.beltetec.sdk.display.SurfaceListener.class)
    public static class SurfaceListenerShadow {
        @Implementation
        protected int nativeOnSufaceCreated(long handle, Surface surface) {
            return call("nativeOnSufaceCreated", handle, surface);
        }

        @Implementation
        protected int nativeOnSurfaceChanged(long handle, Surface surface, int format, int width, int height) {
            return call("nativeOnSurfaceChanged", handle, surface, format, width, height);
        }

        @Implementation
        protected int nativeOnSurfaceDestroyed(long handle, Surface surface) {
            return call("nativeOnSurfaceDestroyed", handle, surface);
        }
    }

    @Implements(com.beltetec.framework.net.binder.Connector.class)
    public static class ConnectorShadow {
        @Implementation
        protected static void nativeNewConnection(long callback, long connectorHandle, Object connection) {
            call("nativeNewConnection", callback, connectorHandle, connection);
        }

        @Implementation
        protected static void nativeConnectFailed(long callback, long connectorHandle) {
            call("nativeConnectFailed", callback, connectorHandle);
        }
    }

    @Implements(com.beltetec.framework.net.binder.Connection.class)
    public static class ConnectionShadow {
        @Implementation
        protected void nativeOnMessage(int connId, byte[] message) {
            call("nativeOnMessage", connId, message);
        }

        @Implementation
        protected void nativeOnFd(int connId, int fd, byte[] message) {
            call("nativeOnFd", connId, fd, message);
        }

        @Implementation
        protected void nativeRemoveConnection(int connId) {
            call("nativeRemoveConnection", connId);
        }
    }

    @Implements(com.beltetec.sdk.controller.Utils.class)
    public static class UtilsShadow {
        @Implementation
        protected static void doSendTouchData(long handle, byte[] data) {
            call("doSendTouchData", handle, data);
        }

        @Implementation
        protected static void doSend3dfData(long handle, byte[] data) {
            call("doSend3dfData", handle, data);
        }
    }
}
