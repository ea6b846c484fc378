/*
 * Lazily created singleton that forwards version queries to VersionUtil and can save the current
 * version as the last one used.
 */
package com.common.common.utils;

import android.content.Context;

import appinfo.VersionUtil;

public class VersionHelper {

    private static VersionHelper instance = null;

    private VersionHelper() {
    }

    public static VersionHelper getInstance() {
        if (null == instance) {
            instance = new VersionHelper();
        }
        return instance;
    }

    public int getVersionCode(Context context) {
        return VersionUtil.getVersionCode(context);
    }

    /**
     * 保存最后一次使用版本
     */
    public void saveLastUseVersion(Context context) {
        String lastUseVersion = getCurrentVersion(context);
        // Stores whatever getCurrentVersion returns under LAST_USE_VERSION, overwriting the
        // previous value.
        SharedPreferencesUtil.getInstance().setString(context, "LAST_USE_VERSION", lastUseVersion);
    }

    public String getCurrentVersion(Context context) {
        return VersionUtil.getCurrentVersion(context);
    }

    public String getVersionName(Context context) {
        return VersionUtil.getVersionName(context);
    }
}
