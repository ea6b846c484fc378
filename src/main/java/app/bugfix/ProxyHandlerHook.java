/*
 * Installs a Handler.Callback on a Handler held by the current ActivityThread, so that two
 * specific exceptions thrown while that handler processes messages can be absorbed.
 * installProxyHandler checks an online switch and a one-time flag and skips API 28 and lower. It
 * then reaches the ActivityThread instance, the handler field and the handler's mCallback field
 * through reflection, and sets mCallback to a ProxyHandlerCallback. Handler.dispatchMessage
 * consults mCallback first and skips its own handleMessage when the callback returns true. So the
 * proxy runs the real handleMessage itself, returns true, and decides which exceptions to let
 * through.
 */
package app.bugfix;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.common.common.UserApp;
import com.common.common.utils.ActivityTracker;
import com.common.common.utils.LogUtil;

import java.lang.reflect.Field;

import app.config.OnlineConfig;
import app.report.ExceptionReporter;

public class ProxyHandlerHook {

    public static String logTag = "BugFix.ProxyHandler";

    static boolean hooked;

    public static void installProxyHandler() {

        String conig = OnlineConfig.getConfig("HookHandlerSwitch");

        // Only the exact value "0" disables the hook. An empty value or any other value lets it
        // proceed.
        if(!TextUtils.isEmpty(conig) && conig.equals( "0")){
            LogUtil.info(logTag, "Online config switch closed....>"+conig);
            return;
        }

        if (hooked){
            return;
        }
        // The flag is set before the version check and the reflection, so a skipped or failed
        // install is never retried.
        hooked = true;

        int currentApiVersion = android.os.Build.VERSION.SDK_INT;

        //not android version 28 and below
        if (currentApiVersion <= 28 ) {
            return;
        }
        try {

            Class<?> activityThreadClass;
            activityThreadClass = Class.forName("android.app.ActivityThread");
            Field activityThreadField = activityThreadClass.getDeclaredField("sCurrentActivityThread");
            activityThreadField.setAccessible(true);
            Object activityThread = activityThreadField.get(null);
            Field mHField = activityThreadClass.getDeclaredField("");
            mHField.setAccessible(true);
            Handler mHandler = (Handler) mHField.get((activityThread));
            Field mCallbackField = Handler.class.getDeclaredField("mCallback");
            mCallbackField.setAccessible(true);
            // Any existing mCallback on the handler is overwritten, not chained.
            mCallbackField.set(mHandler,new ProxyHandlerCallback(mHandler));
            LogUtil.debug(logTag, "已为mH设置ProxyHandlerCallBack");
        } catch (Exception e) {
            // Reflection failures are only logged at debug level, and the handler keeps its
            // previous callback.
            LogUtil.debug(logTag, "设置ProxyHandlerCallBack失败，" + e.getMessage());
        }
    }

     static class ProxyHandlerCallback implements Handler.Callback{

        private Handler target;

        public ProxyHandlerCallback(Handler target) {
            this.target = target;
        }

        /**
         * Message code that, together with the exception text below, identifies the one
         * IllegalStateException that is swallowed.
         */
        private int topOnMessageCode = 159;
        @Override
        public boolean handleMessage(@NonNull Message msg) {

            try {
                // The real handler does the work here. Returning true afterwards stops
                // dispatchMessage from running handleMessage a second time.
                target.handleMessage(msg);
            } catch (IllegalStateException e) {
                boolean isTopMessage = e.getMessage() != null && e.getMessage().contains("Activity top position already set to onTop");
                // The exception is rethrown unless both the message code matches and the text
                // contains the phrase, so any other state error still surfaces.
                if (msg.what != topOnMessageCode || !isTopMessage) {
                    throw e;
                }
                LogUtil.debug(logTag, "ProxyHandlerCallBack get \"Activity top position already set to onTop\" ");

            } catch (UnsupportedOperationException e) {
                String message = e.getMessage();

                // Only on API 34, with a non-empty message that passes the content check, is the
                // top activity inspected. Otherwise the exception is rethrown.
                if(android.os.Build.VERSION.SDK_INT == 34 && !TextUtils.isEmpty(message) && message.contains("")){
                    LogUtil.debug(logTag, "ProxyHandlerCallBack get UnsupportedOperationException");
                    Activity currentActivity = ActivityTracker.getInstance(UserApp.curApp()).getTopActivity();
                    if (currentActivity != null) {
                        String name = currentActivity.getClass().getSimpleName();
                        // Activities with one of these three simple names are never finished here.
                        // For them, as for a null top activity, the exception is rethrown.
                        if ( !"BaseAgentAct".equals(name)
                                && !"GameAct".equals(name)
                                && !"StartAct".equals(name)){
                            LogUtil.debug(logTag, "finish bad activity:" + name);
                            currentActivity.finish();
                            ExceptionReporter.report(e);
                            // The top activity is finished and the exception reported, and
                            // returning true marks the message as handled so nothing is rethrown.
                            return true;
                        }
                    }
                }
                throw e;
            }
            return true;
        }
    }



}
