package com.fenledor.diveglass.apkprovider;

public final class R {
    private R() {
    }

    public static final class xml {
        private xml() {
        }

        public static final int apk_paths = 2131886080;
    }
}
