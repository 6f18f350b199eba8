package pe.evvevo.app;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "pe.evvevo.app";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.18";
  public static final int VERSION_CODE = 19;
  public static final String SERVER_BASE = "https://server.example";
  public static final String GOOGLE_SERVER_CLIENT_ID = "YOUR_CLIENT_ID.apps.googleusercontent.com";
  public static final boolean SELF_UPDATE = true;
  public static final boolean RENEWAL_LINK = true;
}
