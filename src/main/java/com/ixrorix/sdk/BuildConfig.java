package com.ixrorix.sdk;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String CHANNEL = "zenvono";
  public static final String LIBRARY_PACKAGE_NAME = "com.ixrorix.sdk";
  public static final String VERSION_NAME = "8.3.5";
  
  public static final boolean SDK_DEBUG_MODE = false;
  public static final boolean SDK_LOGGER_ENABLE = true;
  public static final boolean USE_CHARGING_POINT = false;
  
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME_MODULE_SDK = "8.3.5";
  public static final String MODULE_NAME = "null";
  public static final String MODULE_VERSION_NAME = "8.3.5";
  public static final boolean SUPPORT_FUSION_SDK = false;
  public static final String API_BASE_URL = "https://base.sdk.example/";
  public static final String API_CORE_URL = "https://api.sdk.example/";
  public static final String API_URL_FUSION = "https://core.fusion.example/";
  public static final String CHANNEL_DIR = "anfengdatabase";
  public static final String API_OPS_URL = "https://api.sdk.example/";
  public static final String API_WS_URL = "https://api.sdk.example/";
}
