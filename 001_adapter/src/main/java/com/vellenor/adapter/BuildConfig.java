package com.vellenor.adapter;

public final class BuildConfig {
    public final static boolean DEBUG = false;
    public final static String LIBRARY_PACKAGE_NAME = "com.vellenor.adapter";
    public final static String BUILD_TYPE = "release";
    /**
     * pn-sdk package version
     */
    public final static java.lang.String PN_SDK_VERSION = "1.4.23";
}
