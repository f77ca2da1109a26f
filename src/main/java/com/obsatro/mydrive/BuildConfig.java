package com.obsatro.mydrive;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.mitsubishi_motors.Smartphone_linkDisplayAudioRealTimeTraffic";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "whitelabel";
  public static final int VERSION_CODE = 19;
  public static final String VERSION_NAME = "1.0.3";
  public static final String BUILD_VERSION = "1.0.19";
  public static final String GIT_REVISION = "4a198bfb";
  public static final boolean ALPHABETIC_CONTACT_SCROLL_FEATURE = true;
  public static final String NAVCLOUD_ENVIRONMENT = "NC-Production";
}
