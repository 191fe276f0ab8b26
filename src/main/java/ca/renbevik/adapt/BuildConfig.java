package ca.renbevik.adapt;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ca.renbevik.adapt";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 112;
  public static final String VERSION_NAME = "3.0.9";
  public static final boolean SHOW_WARNING_DIALOGS = true;
  public static final boolean LINK_POSITION_LISTENER_ACTIVE = true;
  public static final boolean SHOW_DCHECK_DIALOGS = true;
  public static final boolean SHOW_STATUS_MESSAGES = true;
  public static final boolean CHECK_LINK_CONNECTION = true;
  public static final boolean CONTINUOUS_STATUS_MESSAGES = false;
}
