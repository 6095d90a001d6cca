package com.cyrelin.cyrelin_android_plugin;

public class MicPermissionWebChromeClient extends android.webkit.WebChromeClient {

    private final android.webkit.WebChromeClient original;

    // 传入原来的 WebChromeClient
    public MicPermissionWebChromeClient(android.webkit.WebChromeClient original) {
        this.original = original;
    }

    @Override
    public void onPermissionRequest(android.webkit.PermissionRequest request) {
        // ✅ 允许网页的麦克风 / 摄像头权限: WebView grants a request only when all it asks for is in this list
        request.grant(new String[]{android.webkit.PermissionRequest.RESOURCE_AUDIO_CAPTURE,
                android.webkit.PermissionRequest.RESOURCE_VIDEO_CAPTURE});
    }

    // ↓↓↓ 下面是兜底，把其它回调都转发给原 Client，防止漏功能 ↓↓↓

    /** Tell the client to show a file chooser. */
    @Override
    public boolean onShowFileChooser(android.webkit.WebView webView,
                                     android.webkit.ValueCallback<android.net.Uri[]> filePathCallback,
                                     android.webkit.WebChromeClient.FileChooserParams fileChooserParams) {
        if (original != null) {
            return original.onShowFileChooser(webView, filePathCallback, fileChooserParams);
        }
        return super.onShowFileChooser(webView, filePathCallback, fileChooserParams);
    }

    /** Report a JavaScript console message. */
    @Override
    public boolean onConsoleMessage(android.webkit.ConsoleMessage consoleMessage) {
        if (original != null) {
            return original.onConsoleMessage(consoleMessage);
        }
        return super.onConsoleMessage(consoleMessage);
    }

    /** Tell the client to show a JavaScript alert dialog. */
    @Override
    public boolean onJsAlert(android.webkit.WebView view, String url,
                             String message, android.webkit.JsResult result) {
        if (original != null) {
            return original.onJsAlert(view, url, message, result);
        }
        return super.onJsAlert(view, url, message, result);
    }

    /** Tell the client to show a JavaScript confirm dialog. */
    @Override
    public boolean onJsConfirm(android.webkit.WebView view, String url,
                               String message, android.webkit.JsResult result) {
        if (original != null) {
            return original.onJsConfirm(view, url, message, result);
        }
        return super.onJsConfirm(view, url, message, result);
    }

    /** Tell the client to show a JavaScript prompt dialog. */
    @Override
    public boolean onJsPrompt(android.webkit.WebView view, String url,
                              String message, String defaultValue,
                              android.webkit.JsPromptResult result) {
        if (original != null) {
            return original.onJsPrompt(view, url, message, defaultValue, result);
        }
        return super.onJsPrompt(view, url, message, defaultValue, result);
    }

    /** Notify the host application of a change in the current loading progress. */
    @Override
    public void onProgressChanged(android.webkit.WebView view, int newProgress) {
        if (original != null) {
            original.onProgressChanged(view, newProgress);
        } else {
            super.onProgressChanged(view, newProgress);
        }
    }

    /** Notify the host application of the WebView's current title. */
    @Override
    public void onReceivedTitle(android.webkit.WebView view, String title) {
        if (original != null) {
            original.onReceivedTitle(view, title);
        } else {
            super.onReceivedTitle(view, title);
        }
    }

    /** Notify the host application of the current favicon. */
    @Override
    public void onReceivedIcon(android.webkit.WebView view, android.graphics.Bitmap icon) {
        if (original != null) {
            original.onReceivedIcon(view, icon);
        } else {
            super.onReceivedIcon(view, icon);
        }
    }

    /** Display an alert dialog asking user to grant/deny permission for geolocation. */
    @Override
    public void onGeolocationPermissionsShowPrompt(String origin,
                                                   android.webkit.GeolocationPermissions.Callback callback) {
        if (original != null) {
            original.onGeolocationPermissionsShowPrompt(origin, callback);
        } else {
            super.onGeolocationPermissionsShowPrompt(origin, callback);
        }
    }

    /** Requests the spawning of a new window on behalf of script. */
    @Override
    public boolean onCreateWindow(android.webkit.WebView view, boolean isDialog,
                                  boolean isUserGesture, android.os.Message resultMsg) {
        if (original != null) {
            return original.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
        }
        return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
    }

    /** Notify the host application that the window should be closed. */
    @Override
    public void onCloseWindow(android.webkit.WebView window) {
        if (original != null) {
            original.onCloseWindow(window);
        } else {
            super.onCloseWindow(window);
        }
    }
}
