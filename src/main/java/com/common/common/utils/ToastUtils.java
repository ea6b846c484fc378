/*
 * Shows Android toasts through a lazily created singleton. Each variant ends in Toast.makeText:
 * showToast picks the short or long length and returns early on a null context, and helper methods
 * supply the application context.
 */
package com.common.common.utils;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.common.common.UserAppHelper;

public class ToastUtils {
    private static ToastUtils instance;

    private ToastUtils() {

    }

    public static ToastUtils getInstance() {
        if (instance == null) {
            instance = new ToastUtils();
        }
        return instance;
    }

    public void showShort(Context context, String msg) {
        showToast(context, msg, false);
    }

    public void showOnUiThread(final Context context, final String msg, final boolean isLong) {
        // Only an Activity that is not finishing posts to its UI thread; any other context just
        // logs an empty message and shows nothing.
        if (context != null && context instanceof Activity) {
            final Activity activity = (Activity) context;
            if (!activity.isFinishing()) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showToast(context, msg, isLong);
                    }
                });
                return;
            }
        }
        LogUtils.d("COM-ToastUtils", "");
    }

    public void showToast(final Context context, final String msg, final boolean isLong) {
        if (context == null) {
            return;
        }
        Toast.makeText(context, msg, isLong?Toast.LENGTH_LONG:Toast.LENGTH_SHORT).show();
    }


    public void showToastWithDuration(final Context context, final String msg,final int duration) {
        if (context == null) {
            return;
        }
        // The duration goes to Toast.makeText unchecked.
        Toast.makeText(context, msg, duration).show();
    }

    public void showLongWithoutContext(final String msg) {
        // Uses the application context, so no caller context is needed; it still returns silently
        // if that context is null.
        showToast(UserAppHelper.getApplication(), msg, true);
    }

    public void showShortAppContext(final String msg) {
        showToast(UserAppHelper.getApplication(), msg, false);
    }

    public void showLong(final Context context, final String msg) {
        showToast(context, msg, true);
    }
}
