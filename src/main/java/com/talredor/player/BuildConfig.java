package com.talredor.player;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.talredor.player";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String LICENSE_ENDPOINT_URL = "https://script.google.com/macros/s/YOUR_SCRIPT_DEPLOYMENT_ID/exec";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0";
}
