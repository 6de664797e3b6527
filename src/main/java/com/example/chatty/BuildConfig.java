package com.example.chatty;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.example.chatty";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 32;
    public static final String VERSION_NAME = "1.0.32";
    public static final String SERVER_URL = "https://chatty.example";
    public static final String WS_URL = "wss://chatty.example";
}
