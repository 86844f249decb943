package com.galtetia.premium;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.galtetia.premium";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "pro";
  public static final int VERSION_CODE = 614;
  public static final String VERSION_NAME = "5.14";
  public static final String SERVER_URL = "https://api.app.example";
}
