/*
 * Tests MicPermissionWebChromeClient, a WebChromeClient that wraps another client. It answers page
 * permission requests itself and passes other callbacks to the wrapped client, or uses
 * WebChromeClient's defaults when that client is null. Each client is installed on a WebView and
 * read back from its shadow, so calls reach the client as WebView would make them.
 */
package com.cyrelin.cyrelin_android_plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MicPermissionWebChromeClientTest {
    /**
     * Records every callback that reaches the wrapped client, so the tests can show which calls
     * were delegated.
     */
    private final List<String> seen = new ArrayList<>();

    /**
     * Overrides only two callbacks, so whether other calls reach it or fall to the defaults is
     * visible in seen.
     */
    private final WebChromeClient original = new WebChromeClient() {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            seen.add("progress " + newProgress);
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            seen.add("alert " + message);
            return true;
        }
    };

    private static WebChromeClient clientOf(WebChromeClient original) {
        WebView webView = new WebView(RuntimeEnvironment.getApplication());
        webView.setWebChromeClient(new MicPermissionWebChromeClient(original));
        // Reads the client back from the WebView, so the assertions use the object the WebView
        // would actually call.
        return shadowOf(webView).getWebChromeClient();
    }

    /** What the client grants for a page asking for these resources; null when it denies. */
    private String[] grantedFor(String... asked) {
        final List<String[]> granted = new ArrayList<>();
        clientOf(original).onPermissionRequest(new PermissionRequest() {
            @Override public Uri getOrigin() { return Uri.parse("https://example.org"); }
            @Override public String[] getResources() { return asked; }
            // Each request must end in exactly one grant or deny; a null entry records a deny.
            @Override public void grant(String[] resources) { granted.add(resources); }
            @Override public void deny() { granted.add(null); }
        });
        // Fails if the client answered twice or not at all.
        assertEquals(1, granted.size());
        return granted.get(0);
    }

    @Test
    public void onlyTheMicrophoneAndCameraAreGranted() {
        String[] asked = {PermissionRequest.RESOURCE_AUDIO_CAPTURE, PermissionRequest.RESOURCE_VIDEO_CAPTURE};
        // Microphone and camera together are granted exactly as asked.
        assertArrayEquals(asked, grantedFor(asked));
        // The permission request is handled by the wrapper itself and never reaches the wrapped
        // client.
        assertTrue(seen.isEmpty());
        // WebView grants only when all that is asked is among the granted resources.
        assertFalse(Arrays.asList(grantedFor(PermissionRequest.RESOURCE_AUDIO_CAPTURE,
                PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID)).contains(PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID));
    }

    @Test
    public void otherCallbacksReachTheOriginalOrTheDefault() {
        WebChromeClient client = clientOf(original);
        // The view is null here because the wrapped client's overrides never use it.
        client.onProgressChanged(null, 40);
        assertTrue(client.onJsAlert(null, "https://example.org", "hello", null));
        assertEquals(List.of("progress 40", "alert hello"), seen);

        WebChromeClient alone = clientOf(null);
        alone.onProgressChanged(null, 40);
        // With no wrapped client, the defaults apply: alerts and file choosers are not handled and
        // return false.
        assertFalse(alone.onJsAlert(null, "https://example.org", "hello", null));
        assertFalse(alone.onShowFileChooser(null, null, null));
    }
}
