package com.ralvirex.driverapp;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.ralvirex.driverapp";
  public static final String BUILD_TYPE = "bugseeRelease";
  public static final String FLAVOR = "azure";
  public static final int VERSION_CODE = 10005;
  public static final String VERSION_NAME = "3.3.5";
  // Fields from build type: bugseeRelease
  public static final boolean BUGSEE = true;
  public static final String BUILD_NUMBER = "2379";
  public static final boolean EXTRA_LOGGING = true;
  public static final String GAINSIGHT = "YOUR_GAINSIGHT_APP_ID";
}
