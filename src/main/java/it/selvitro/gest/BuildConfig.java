package it.selvitro.gest;

public final class BuildConfig {
    public static final String APPLICATION_ID = "it.selvitro.gest";
    public static final String BUILD_TYPE = "release";
    public static final String API_BASE_OVERRIDE = "";
    public static final String VERSION_NAME = "1.0";
    public static final String PREVIEW_BYPASS = "";
    public static final boolean DEBUG = false;
    public static final String GOTRUE_BASE_OVERRIDE = "";
    public static final String UPDATE_JSON_OVERRIDE = "";
    public static final int VERSION_CODE = 10;
}
