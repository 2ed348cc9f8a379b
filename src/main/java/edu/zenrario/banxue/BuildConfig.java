package edu.zenrario.banxue;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "edu.zenrario.banxue", BUILD_TYPE = "release";
  public static final int VERSION_CODE = 18; public static final String VERSION_NAME = "1.8.0";
  public static final String WEB_ORIGIN = "https://student.brightleaf.example", UPDATE_MANIFEST = "https://www.brightleaf.example/brightleaf-promo/android/banxue/latest.json";
}
