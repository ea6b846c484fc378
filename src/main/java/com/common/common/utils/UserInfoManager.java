/*
 * Keeps the user id in memory and in the framework's preferences. getUserId loads it on first use,
 * while setUserId and handleIntent update both copies. It also builds a map of another installed
 * app's package data.
 */
package com.common.common.utils;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.common.common.UserAppHelper;

import java.util.HashMap;
import java.util.Map;

import appinfo.VersionUtil;

/**
 * 用户信息：用户 id 保存在偏好里
 */
public class UserInfoManager {
    private static final String USER_ID_KEY = "user_id";
    private static UserInfoManager instance;

    /**
     * Null until the id is loaded or set; after loading it is at least "".
     */
    private String userId;

    public static synchronized UserInfoManager getInstance() {
        if (instance == null) {
            instance = new UserInfoManager();
        }
        return instance;
    }

    public void loadUserInfo(Application application) {
        // Uses the Context form of the preferences, so CMStore does not need to be set up first.
        userId = SharedPreferencesUtil.getInstance().getString(application, USER_ID_KEY, "");
    }

    public String getUserId() {
        if (userId == null) {
            // Lazy load from the application's preferences on the first call.
            loadUserInfo(UserAppHelper.getApplication());
        }
        return userId;
    }

    public void setUserId(String id) {
        // The memory copy is updated before the write, so getUserId returns the new id
        // immediately.
        userId = id;
        SharedPreferencesUtil.getInstance().setString(UserAppHelper.getApplication(), USER_ID_KEY, id);
    }

    /**
     * 启动 Intent 带来的用户 id（extra "userId"）
     */
    public void handleIntent(Intent intent) {
        // Only an Intent that carries the extra changes the stored id.
        if (intent != null && intent.hasExtra("userId")) {
            setUserId(intent.getStringExtra("userId"));
        }
    }

    /**
     * 已安装应用的信息，未安装时为空
     */
    public Map<String, Object> getAppInfo(String packageName) {
        Map<String, Object> info = new HashMap<>();
        PackageInfo packageInfo = VersionUtil.getPackageInfo(UserAppHelper.getApplication(), packageName);
        // An app that is not installed leaves the map empty. Otherwise the four keys hold the
        // name, the version name, the boxed version code and the install time.
        if (packageInfo != null) {
            info.put("packageName", packageInfo.packageName);
            info.put("versionName", packageInfo.versionName);
            info.put("versionCode", packageInfo.versionCode);
            info.put("firstInstallTime", packageInfo.firstInstallTime);
        }
        return info;
    }
}
