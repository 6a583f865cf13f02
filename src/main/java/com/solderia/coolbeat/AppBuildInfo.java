/*
 * Compile-time build constants for a release build with no product flavor and version code 25;
 * DEBUG is false, so any branch guarded by it never runs.
 */
package com.solderia.coolbeat;

public final class AppBuildInfo {

    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.solderia.coolbeat";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "";
    public static final int VERSION_CODE = 25;
    public static final String VERSION_NAME = "2.0.16";
}
