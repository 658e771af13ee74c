package com.valnotor.iptvtv;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.valnotor.iptvtv";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "sideload";
  public static final int VERSION_CODE = 90;
  public static final String VERSION_NAME = "3.69";
  public static final boolean STORE = false;
  public static final boolean SELF_UPDATE = true;
}
