package com.syneto.piceaassistant;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final String APPLICATION_ID = "com.syneto.piceaassistant";
    public static final String BUILD_TYPE = "release";
    public static final boolean ALPHA = Boolean.parseBoolean("false");
    public static final boolean BETA = Boolean.parseBoolean("false");
    public static final boolean DEMO = Boolean.parseBoolean("false");
    public static final boolean PRODUCTION = Boolean.parseBoolean("true");
    public static final String VERSION_NAME = "2022.2.0";
    public static final int VERSION_CODE = 963;
    public static final int BUILD = 963;
    public static final String FLAVOR = "production";
}
