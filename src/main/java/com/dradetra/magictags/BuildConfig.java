package com.dradetra.magictags;

/** The build's constants: application id, build type, version and service settings. */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.magictags.thyng";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 73;
  public static final String VERSION_NAME = "5.0";
  public static final String THYNG_PRODUCT_ID_MODE = "0";
  public static final String THYNG_REALTIME_DB = "https://realtime-db.example/";
  public static final String THYNG_USER_API_KEY = "YOUR_USER_API_KEY";
}
