package com.example.bbc.ipos;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "com.example.bbc.iposrestaurant";

  public static final String BUILD_TYPE = "release";

  public static final String FLAVOR = "restaurant";

  public static final int VERSION_CODE = 65;

  public static final String VERSION_NAME = "4.2604.0.0-iposrestaurant";

  public static final String APP_MODE = "RESTAURANT";
}
