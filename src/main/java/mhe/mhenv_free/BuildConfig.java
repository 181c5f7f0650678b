package mhe.mhenv_free;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "mhe.mhenv_free";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 246;
  public static final String VERSION_NAME = "1.6.10f";
}
