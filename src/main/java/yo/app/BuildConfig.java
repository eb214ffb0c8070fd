package yo.app;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "yo.app.free";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "freePlay";
    public static final int VERSION_CODE = 339;
    public static final String VERSION_NAME = "1.27.7";
    public static final String AUTHORITY = "yo.free.deskclock.provider";
    public static final String FLAVOR_edition = "free";
    public static final String FLAVOR_store = "play";
}
