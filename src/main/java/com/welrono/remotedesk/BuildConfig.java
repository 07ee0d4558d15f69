package com.welrono.remotedesk;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.welrono.remotedesk.pilot";
  public static final String BUILD_TYPE = "pilot";
  public static final int VERSION_CODE = 7;
  public static final String VERSION_NAME = "0.2.1-pilot";
  public static final String SIGNALING_ORIGIN = "https://signaling.example";
}
