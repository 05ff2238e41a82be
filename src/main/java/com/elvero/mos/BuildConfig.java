package com.elvero.mos;

/**
 * Configuration du build release.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.elvero.mos";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 11;
    public static final String VERSION_NAME = "2.2.2";

    public static final String HOST = "app.example";
    public static final String START_URL = "https://app.example/?source=apk#/";
}
