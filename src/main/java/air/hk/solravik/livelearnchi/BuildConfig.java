package air.hk.solravik.livelearnchi;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "air.hk.solravik.livelearnchi";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 2007030;
  public static final String VERSION_NAME = "2.7.30";
}
