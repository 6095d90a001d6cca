package com.beltetec.sdk.controller;

/**
 * Device choice settings, read from system properties.
 */
public class Preference {
    static final String KEY_ONLY_USE_OREO = "com.beltetec.onlyUseOreo";

    public static boolean isOnlyUseOreo() {
        return Boolean.getBoolean(KEY_ONLY_USE_OREO);
    }
}
