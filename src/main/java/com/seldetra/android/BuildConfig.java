package com.seldetra.android;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "it.tiraccontounafiaba.android";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "italian";
  public static final int VERSION_CODE = 40004;
  public static final String VERSION_NAME = "4.0.4";
}
