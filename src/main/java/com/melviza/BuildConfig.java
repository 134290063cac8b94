package com.melviza;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.melviza.app";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 34;
  public static final String VERSION_NAME = "4.1.5";
  // Fields from build type: release
  public static final String RUK_API_KEY = "YOUR_API_KEY";
  public static final boolean BETTING_FREE = Boolean.parseBoolean("true");
  public static final String RUK_URL = "https://www.streamhub.example";
  public static final String RUK_GOOGLE_ANALYTICS_KEY = "YOUR_ANALYTICS_KEY";
}
