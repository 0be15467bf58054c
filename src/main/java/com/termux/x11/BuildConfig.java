package com.termux.x11;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "app.alveria";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.03.01-3e097c5-01.11.26";
  public static final String LIBRARY_PACKAGE_NAME = "com.termux.x11";
  public static final String COMMIT = "3e097c597daf5b4ea3b1a829c300f4392adc7332";
}
