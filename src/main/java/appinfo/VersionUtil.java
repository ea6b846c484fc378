/*
 * Reads installed package data from the PackageManager. The version code and version name look up
 * the app's own package through getPackageInfo and fall back to 0 or an empty string when no info
 * comes back.
 */
package appinfo;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class VersionUtil {

    /** The installed package's info, or null when it is not installed. */
    public static PackageInfo getPackageInfo(Context context, String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            // The exception means the package is not installed; returning null lets each caller
            // pick its own fallback.
            return null;
        }
    }

    public static int getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context, context.getPackageName());
        return info == null ? 0 : info.versionCode;
    }

    public static String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context, context.getPackageName());
        // A package can have no version name, so both a null info and a null name give "".
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    /**
     * Same value as getVersionName.
     */
    public static String getCurrentVersion(Context context) {
        return getVersionName(context);
    }
}
