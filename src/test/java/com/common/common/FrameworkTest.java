package com.common.common;

import android.app.Application;

import com.common.common.utils.LogUtils;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of the tests: Robolectric starts the app that the manifest names before each test. Its
 * class loader outlives one test's Application, so the framework's singletons are reset after
 * each test, as a new process would have them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class FrameworkTest {

    @After
    public void resetStatics() throws Exception {
        setStatic(UserAppHelper.class, "instance", null);
        setStatic(UserAppHelper.class, "initialized", false);
        setStatic(UserAppHelper.class, "startupLogged", false);
        setStatic(Class.forName("com.common.common.utils.LaunchStats"), "instance", null);
        setStatic(Class.forName("com.common.common.utils.DurationTracker"), "instance", null);
        setStatic(Class.forName("com.common.common.utils.AppLaunchTracker"), "launchReported", false);
        setStatic(Class.forName("com.common.common.utils.DeviceIdCache"), "instance", null);
        ChannelConfig.appType = AppType.C_GAME_APP;
        LogUtils.debug = false;
    }

    public static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    public static Object getStatic(Class<?> cls, String name) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The parameters of each event of that name that the reporter wrote to the log. */
    public static List<String> events(String name) {
        List<String> params = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("COM-EventReporter")) {
            if (item.msg.startsWith("event " + name + " ")) {
                params.add(item.msg.substring(("event " + name + " ").length()));
            }
        }
        return params;
    }
}
