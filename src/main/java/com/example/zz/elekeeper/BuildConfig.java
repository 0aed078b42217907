package com.example.zz.elekeeper;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.example.zz.elekeeper";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 15600;
  public static final String VERSION_NAME = "1.5.6";
}
