package jp.pelveno.caramel;

public final class BuildConfig {
  // A setting: the start command and the tests point it at the stub server with -Dcaramel.origin.
  public static final String SERVICE_ORIGIN = System.getProperty("caramel.origin", "https://api.example");
  // A setting like SERVICE_ORIGIN: where the app looks for latest.json and the release file.
  public static final String UPDATE_BASE = System.getProperty("caramel.updates", "https://updates.example/caramel/updates/android/universal/");
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "jp.pelveno.caramel";
  public static final String BUILD_TYPE = "release";
  public static final String GOOGLE_WEB_CLIENT_ID = "YOUR_GOOGLE_WEB_CLIENT_ID";
  public static final int VERSION_CODE = 29;
  public static final String VERSION_NAME = "0.1.28";
}
