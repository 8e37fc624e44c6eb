package pl.ralrifen.eglerta;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "pl.ralrifen.eglerta";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "0.6.0";
  public static final int VERSION_CODE = 6;
}
