package ns.bus.android.internetactive;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ns.bus.android.internetactive";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "9.0.2";
  public static final int VERSION_CODE = 45;
}
