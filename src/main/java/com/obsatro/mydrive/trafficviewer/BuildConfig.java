package com.obsatro.mydrive.trafficviewer;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.obsatro.mydrive.trafficviewer";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "whitelabel";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
  public static final boolean WITHOUT_SPIDER_RANGE = true;
  public static final String MASHERY_ENVIRONMENT = "development";
}
