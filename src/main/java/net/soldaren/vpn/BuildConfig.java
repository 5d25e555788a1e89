package net.soldaren.vpn;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "net.soldaren.vpn";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 95;
  public static final String VERSION_NAME = "1.0.95-beta";
}
