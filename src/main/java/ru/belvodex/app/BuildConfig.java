package ru.belvodex.app;

/**
 * Build-time constants.
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "ru.belvodex.app";
    public static final String BUILD_TYPE = "debug";
    public static final String BASE_URL = "https://api.appbackend.example/v1/";
    public static final String VERSION_NAME = "0.1.0";
    public static final int VERSION_CODE = 1;
}
