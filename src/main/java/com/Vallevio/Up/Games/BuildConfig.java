package com.Vallevio.Up.Games;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  /** Whether the build type is debug or not. */
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  /** The application id. */
  public static final String APPLICATION_ID = "com.Fashion.Teen.Girls.DressUp.Game";
  /** The build type. */
  public static final String BUILD_TYPE = "release";
  /** The flavor. */
  public static final String FLAVOR = "comFashionTeenGirlsDressUpGame";
  /** The version code. */
  public static final int VERSION_CODE = 34;
  /** The version name. */
  public static final String VERSION_NAME = "3.0.2";
}
