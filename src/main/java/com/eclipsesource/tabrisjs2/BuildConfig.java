package com.eclipsesource.tabrisjs2;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.eclipsesource.tabrisjs2";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "";
    public static final int VERSION_CODE = 1910170517;
    public static final String VERSION_NAME = "2.9.0-20191017-0502";
    public static final String JS_APP = "www/package.json";
    public static final String LOCAL_RESOURCE_ROOT_URIS = "www";
}
