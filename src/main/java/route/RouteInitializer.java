package route;

import android.app.Application;

/**
 * Sets up the maker's service router. Its service providers are not part of this build.
 */
public class RouteInitializer {
    private static Application application;

    public static void init(Application app) {
        application = app;
    }

    public static Application getApplication() {
        return application;
    }
}
