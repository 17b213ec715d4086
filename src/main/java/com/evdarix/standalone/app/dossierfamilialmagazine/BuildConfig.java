package com.evdarix.standalone.app.dossierfamilialmagazine;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.evdarix.standalone.app.dossierfamilialmagazine";
    public static final String BUILD_TYPE = "release";
    public static final String CONTENT_URL = "https://content.reader.example/";
    public static final boolean DEBUG = false;
    public static final boolean DEBUG_APP = false;
    public static final String STATIC_URL = "https://static.reader.example/";
    public static final String V4_BASE_URL = "https://api.reader.example/4.0/";
    public static final String V5_BASE_AUTH_URL = "https://auth.reader-services.example/";
    public static final String V5_BASE_URL = "https://api.reader-services.example/v5/";
    public static final int VERSION_CODE = 20251003;
    public static final String VERSION_NAME = "1.7.0";
}
