package com.ralretix.adpro.itrace;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.draririx.android.camControl";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "DrariRix";
  public static final int VERSION_CODE = 34;
  public static final String VERSION_NAME = "2.1.2.1";
}
