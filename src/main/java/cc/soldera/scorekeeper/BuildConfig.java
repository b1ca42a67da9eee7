package cc.soldera.scorekeeper;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "cc.soldera.scorekeeper.preview";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "0.8.2";
  public static final int VERSION_CODE = 10;
}
