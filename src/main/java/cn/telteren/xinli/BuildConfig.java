package cn.telteren.xinli;

/**
 * Automatic build configuration class for the app module.
 */
public final class BuildConfig {
  /**
   * Whether the app is built with debug mode.
   */
  public static final boolean DEBUG = false;

  /**
   * Application ID of the module.
   */
  public static final String APPLICATION_ID = "cn.telteren.xinli";

  /**
   * The build type of the module.
   */
  public static final String BUILD_TYPE = "release";

  /**
   * The version code of the module.
   */
  public static final int VERSION_CODE = 2;

  /**
   * The version name of the module.
   */
  public static final String VERSION_NAME = "1.0.1";
}
