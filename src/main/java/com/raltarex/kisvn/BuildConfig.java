package com.raltarex.kisvn;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.raltarex.kisvn";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 2042408220;
  public static final String VERSION_NAME = "1.0.61";
}
