/*
 * Watches activity resumes after register is called. When the start activity comes back to the
 * foreground before the game activity has resumed, it reruns initSuccess on the top activity.
 * register sets alreadyStartGameAct and installs a lifecycle callback on the current application.
 * A resume whose simple class name matches startActName leads through onGameActRestart to
 * reopenGameAct. A resume matching gameActName removes the callback and clears the flag. The flag
 * and the callback are static, so every call to register shares them.
 */
package app.bugfix;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.activity.BaseActivity;
import com.common.common.UserApp;
import com.common.common.utils.ActivityTracker;
import com.common.common.utils.LogUtils;

public class GameActResumeWatcher {

    private static ActivityLifecycleAdapter lifecycleCallback;
    private static String logTag = "BackgroundStartActFix";

    private static String startActName = "StartAct";
    private static String gameActName = "GameAct";

    private static boolean alreadyStartGameAct;

    /**
     * 注册到Application的ActivityLifecycle里，检查恢复的是 StartAct 还是 GameAct
     */
    public static void register() {
        // The flag starts true on each registration, so a StartAct resume after this call is
        // treated as a return to a game that was already started.
        alreadyStartGameAct = true;
        lifecycleCallback = new ActivityLifecycleAdapter() {
            @Override
            public void onActivityResumed(@NonNull Activity activity) {
                String name = activity.getClass().getSimpleName();
                LogUtils.d(getLogTag(), "onActivityResumed : " + name + ", alreadyStartGameAct : " + alreadyStartGameAct);
                // Matching is case-insensitive on the simple class name, so a class with a
                // matching simple name in any package triggers this branch.
                if (name.equalsIgnoreCase(getStartActName())) {
                    if (alreadyStartGameAct) {
                        // 这里表示GameAct已经启动过，在StartAct启动过来后，需要GameAct进行重启。
                        onGameActRestart();
                    }
                } else if (name.equalsIgnoreCase(getGameActName())) {
                    // GameAct已恢复，注销监听并重置标记
                    UserApp.curApp().unregisterActivityLifecycleCallbacks(lifecycleCallback);
                    // After the game activity resumes, the watcher unregisters and resets, so it
                    // acts at most until the next GameAct resume per register call.
                    lifecycleCallback = null;
                    alreadyStartGameAct = false;
                }
            }
        };
        UserApp.curApp().registerActivityLifecycleCallbacks(lifecycleCallback);
    }

    static String getGameActName() {
        return gameActName;
    }

    static String getStartActName() {
        return startActName;
    }

    static String getLogTag() {
        return logTag;
    }

    static void onGameActRestart() {
        reopenGameAct();
    }

    /**
     * 重新调用当前 GameAct 的 initSuccess
     */
    private static void reopenGameAct() {
        // The top activity must be a BaseActivity or null. A null top activity is skipped without
        // calling initSuccess.
        BaseActivity baseAct = (BaseActivity) ActivityTracker.of(UserApp.curApp()).getTopActivity();
        LogUtils.d(logTag, "Open GameAct Again");
        if (baseAct != null) {
            baseAct.initSuccess();
        }
    }

    /**
     * Gives every lifecycle callback an empty body, so subclasses override only the events they
     * need.
     */
    public static class ActivityLifecycleAdapter implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {

        }

        @Override
        public void onActivityStarted(@NonNull Activity activity) {

        }

        @Override
        public void onActivityResumed(@NonNull Activity activity) {

        }

        @Override
        public void onActivityPaused(@NonNull Activity activity) {

        }

        @Override
        public void onActivityStopped(@NonNull Activity activity) {

        }

        @Override
        public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(@NonNull Activity activity) {

        }
    }
}
