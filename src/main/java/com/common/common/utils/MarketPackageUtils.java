/*
 * Checks and resolves app-market package names. One method matches exactly against a single stored
 * name. The other prefers the given package when installed, then a fallback market package.
 */
package com.common.common.utils;

import android.text.TextUtils;

import com.common.common.UserAppHelper;

/**
 * OPPO市场包名检测
 */
public class MarketPackageUtils {
    public static String oppoMarket = "com.oppo.market";
    public static String heytapMarket = "com.heytap.market";

    public static boolean isOppoMarket(String pkgName) {
        if (TextUtils.equals(oppoMarket, pkgName)) {
            return true;
        }
        return false;
    }


    /**
     * 解析市场包名，未安装时回退到 heytap 市场
     * @param preferredPackage 市场包名
     * @return 包名
     */
    public static String resolveMarketPackage(String preferredPackage) {
        // An empty argument skips the install check and goes straight to the fallback.
        if (!TextUtils.isEmpty(preferredPackage) &&
                InstallTimeHelper.getInstance().isPackageInstalled(UserAppHelper.getApplication(), preferredPackage)) {
            return preferredPackage;
        }
        if (InstallTimeHelper.getInstance().isPackageInstalled(UserAppHelper.getApplication(), heytapMarket)) {
            return heytapMarket;
        }
        // When neither package is installed, the original argument is returned unchanged, even if
        // empty or null.
        return preferredPackage;
    }

}
