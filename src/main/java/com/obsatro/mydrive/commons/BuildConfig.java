package com.obsatro.mydrive.commons;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.obsatro.mydrive.commons";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "whitelabel";
  public static final int VERSION_CODE = -1;
  public static final String VERSION_NAME = "1.0";
  public static final boolean AUTO_UPDATE_DEFAULT_WIFI = false;
  public static final boolean UNIFIED_SEARCH = true;
  public static final boolean AIVI_LOGIN = false;
  public static final boolean MAP_UPDATE_FEATURE = true;
  public static final boolean WITHOUT_LOGIN = true;
}
