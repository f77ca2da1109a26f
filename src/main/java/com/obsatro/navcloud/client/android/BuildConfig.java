package com.obsatro.navcloud.client.android;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
