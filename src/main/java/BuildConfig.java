/**
 * Generated build constants; DEBUG is false for this release build.
 */
public final class BuildConfig {
  public static final String APPLICATION_ID = "kr.pe.ww.cupang";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final int VERSION_CODE = 9;
  public static final String VERSION_NAME = "1.9";
}
