package com.m2.showbiz;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.more2.pixel.heroes.gp";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "google1";
  public static final int VERSION_CODE = 976;
  public static final String VERSION_NAME = "1.5.0";
}
