package com.belleto.tv;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.belleto.tv";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "sideload";
  public static final int VERSION_CODE = 50;
  public static final String VERSION_NAME = "4.6.0";
  public static final boolean CAN_OVERLAY = true;
  public static final String METRICS_URL = "https://metrics-pool.example";
}
