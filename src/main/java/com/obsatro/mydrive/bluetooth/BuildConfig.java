package com.obsatro.mydrive.bluetooth;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.obsatro.mydrive.bluetooth";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "whitelabel";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
  public static final boolean AUTO_ACCEPT_ENABLED = false;
  public static final boolean DISABLE_SSL = true;
}
