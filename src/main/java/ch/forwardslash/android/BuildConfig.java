package ch.forwardslash.android;

/**
 * Build constants for the selected build variant.
 */
public final class BuildConfig {

    /** Build-flavor name. */
    public static final String FLAVOR = "dev";

    /** Android applicationId for the selected variant. */
    public static final String APPLICATION_ID = "ch.forwardslash.android.dev";

    /** Android buildType. */
    public static final String BUILD_TYPE = "release";

    /** Origin the API is reachable at. */
    public static final String API_ORIGIN = "https://dev.app-backend.example";

    /** True for the dev build. */
    public static final boolean IS_DEV = true;

    /** True when legacy native-CRM code paths are active. */
    public static final boolean LEGACY_NATIVE_CRM = false;

    /** Android versionCode and human-readable versionName. */
    public static final int VERSION_CODE = 7;
    public static final String VERSION_NAME = "0.2.5-dev";

    /** Whether this is a debug build. */
    public static final boolean DEBUG = false;
}
