/*
 * Describes the app's package and makes file URIs.
 */
package com.common.common.utils;

import android.content.Context;
import android.net.Uri;

import java.io.File;

import appinfo.VersionUtil;

public class PackageUtils {

    /** 包名、版本名与版本号 */
    public static String getPackageInfo(Context context) {
        // For example, "com.example.app 1.2 (12)"; the name is empty and the code is 0 when they
        // cannot be read.
        return context.getPackageName() + " " + VersionUtil.getVersionName(context)
                + " (" + VersionUtil.getVersionCode(context) + ")";
    }

    public static Uri getFileUri(Context context, File file) {
        // The context is not used; the result is a plain file-scheme URI.
        return Uri.fromFile(file);
    }
}
