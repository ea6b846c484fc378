package route;

import com.common.common.utils.LogUtils;

/**
 * Starts the router's services in the main process; none is registered in this build.
 */
public class RouteHelper {

    public static void init() {
        LogUtils.log("COM-RouteHelper", "route services started for " + RouteInitializer.getApplication().getPackageName());
    }
}
