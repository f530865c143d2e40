package jp.lg.tokushima.naka.town.bousaiapp;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "jp.lg.tokushima.naka.town.bousaiapp";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "product";
  public static final int VERSION_CODE = 10700;
  public static final String VERSION_NAME = "1.7.0";
}
