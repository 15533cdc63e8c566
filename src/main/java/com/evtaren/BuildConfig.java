package com.evtaren;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.evtaren";
  public static final String BUILD_TYPE = "release";
  public static final String OAK = "YOUR_OAK";
  public static final int VERSION_CODE = 90;
  public static final String VERSION_NAME = "0.9.0";
  public static final String UTSVersion = "43463332423431";
}
