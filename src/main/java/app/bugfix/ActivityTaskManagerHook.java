/*
 * Replaces the framework's cached IActivityTaskManager object with a dynamic proxy, so that an
 * exception from reportSizeConfigurations no longer propagates into the app. installHook first
 * checks an online config switch, then requires API level 30 on one device brand; in any other
 * case it logs and returns before any reflection. On a match it reads the ActivityTaskManager
 * singleton holder and its mInstance, wraps that instance in IATMInvocationHandler, and writes the
 * proxy back into the same field. Later lookups through that singleton therefore reach the
 * handler, which forwards every method to the original instance.
 */
package app.bugfix;

import android.os.Build;
import android.text.TextUtils;

import com.common.common.UserAppHelper;
import com.common.common.utils.LogUtil;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import app.config.OnlineConfig;

public class ActivityTaskManagerHook {

    /**
     * 在 Android 11 三星设备上代理 IActivityTaskManager，
     * 捕获 reportSizeConfigurations 调用抛出的异常
     */
    public static void installHook() {

        // Any non-empty value for this key disables the hook. Only an empty or null result lets
        // installation continue, because TextUtils.isEmpty treats null as empty.
        String conig = OnlineConfig.getConfig("HookIATMSwitch");

        if(!TextUtils.isEmpty(conig)){
            LogUtil.info("BugFix.HookIATM", "Online config switch closed....>"+conig);
            return;
        }

        int currentApiVersion = android.os.Build.VERSION.SDK_INT;

        //not android version 30 and Samsung
        if (!(currentApiVersion == 30 && Build.BRAND.equalsIgnoreCase("SAMSUNG"))) {
            LogUtil.info("BugFix.HookIATM", "hook IATM "+"not match" +" version(" +currentApiVersion + ") or brand(" + Build.BRAND + ")!");
            return;
        }
        try {
            Class mIATMClz = Class.forName("android.app.ActivityTaskManager");
            Field mIActivityTaskManagerSingletonField = mIATMClz.getDeclaredField("IActivityTaskManagerSingleton");
            mIActivityTaskManagerSingletonField.setAccessible(true);
            Object mIActivityTaskManagerSingleton = mIActivityTaskManagerSingletonField.get(null);
            // A null holder means there is nothing to replace, so the method stops without
            // changing anything.
            if ( mIActivityTaskManagerSingleton == null) {
                LogUtil.info("BugFix.HookIATM", "hook iActivityManagerSingleton "+"is empty!");
                return;
            }

            Class mSingleClz = Class.forName("android.util.Singleton");
            Field mInstanceField = mSingleClz.getDeclaredField("mInstance");
            mInstanceField.setAccessible(true);

            // If mInstance is still null there is no instance to wrap, and the hook gives up
            // instead of creating one.
            Object mIActivityTaskManagerInstance = mInstanceField.get(mIActivityTaskManagerSingleton);
            if (mIActivityTaskManagerInstance == null) {
                LogUtil.info("BugFix.HookIATM", "hook iActivityManager "+"is empty!");
                return;
            }

            Class mIATMClz2 = Class.forName("android.app.IActivityTaskManager");
            Object mIActivityTaskManagerProxy = Proxy.newProxyInstance(
                    mIATMClz2.getClassLoader(),
                    new Class[]{mIATMClz2},
                    new IATMInvocationHandler(mIActivityTaskManagerInstance)
            );
            // From here on, callers that fetch the service through this singleton get the proxy.
            // The original object stays reachable only as the handler's target.
            mInstanceField.set(mIActivityTaskManagerSingleton, mIActivityTaskManagerProxy);
            LogUtil.info("BugFix.HookIATM", "hook success!");
        }catch (Exception e){
            // Reflection failures are logged here, such as a missing class or field or denied
            // access, and the app continues unhooked.
            LogUtil.error("BugFix.HookIATM", "hook error..>"+e);
        }
    }



    private static class IATMInvocationHandler implements InvocationHandler {

        private final Object target;

        public IATMInvocationHandler(Object target) {
            this.target = target;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            // For reportSizeConfigurations, an exception from the real call is caught and logged,
            // the app is asked to exit, and null is returned. The caller therefore never sees the
            // exception.
            if ("reportSizeConfigurations".equals(method.getName())){
                try {
                    LogUtil.debug("BugFix.HookIATM", "hook reportSizeConfigurations execute ");
                    return method.invoke(target, args);
                }catch (Exception e){
                    e.printStackTrace();
                    LogUtil.error("BugFix.HookIATM", "reportSizeConfigurations exception: "+e.toString());

                    UserAppHelper.getInstance().exitApp();

                }
                return null;
            }
            // Other methods unwrap InvocationTargetException, so the caller sees the exception the
            // real service threw rather than the reflection wrapper.
            try {
                return method.invoke(target, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }
    }
}
