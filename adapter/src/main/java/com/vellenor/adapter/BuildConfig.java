package com.vellenor.adapter;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.vellenor.adapter";
  public static final String PN_SDK_VERSION = "2.0.7";
  public static final String BUILD_TYPE = "release";
}
