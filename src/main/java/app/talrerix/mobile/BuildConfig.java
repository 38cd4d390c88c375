package app.talrerix.mobile;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "app.talrerix.mobile";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 343;
  public static final String VERSION_NAME = "3.0";
  public static final String TALRERIX_DEMO_ORIGIN = "https://demo-origin.example";
  public static final String TALRERIX_DEMO_SMS_HASH = "ZBNKOFpykB3";
}
