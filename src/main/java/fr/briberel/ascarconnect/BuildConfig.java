package fr.briberel.ascarconnect;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "fr.briberel.ascarconnect";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "0.0.15";
  public static final int VERSION_CODE = 17;
}
