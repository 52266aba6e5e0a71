package com.telritra.live;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.example.game";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "googlePlay";
  public static final int VERSION_CODE = 3721;
  public static final String VERSION_NAME = "18.647.8";
  public static final String FLAVOR_distribution = "website";
  public static final String FLAVOR_environment = "s2";
  public static final String LINK_SCHEME = "examplegame-s2";
  public static final String LINK_URL = "link-s2.examplegame.example";
  public static final String QUAGO_APP_TOKEN = "YOUR_QUAGO_APP_TOKEN";
  public static final String NATIVE_STARTUP_PROBE = "off";
  public static final String SERVER_ENVIRONMENT = "production";
}
