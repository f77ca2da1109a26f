package com.obsatro.mydrive.distributedsocksserver;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.obsatro.mydrive.distributedsocksserver";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "whitelabel";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0";
    public static final boolean APPLINK_VERBOSE_LOGGING = false;
}
