/*
 * Collects device facts from Build, secure settings, the framework's preferences and the network
 * interfaces. Each string getter returns an empty string rather than null when its value cannot be
 * read.
 */
package com.common.common.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.common.common.UserAppHelper;

import java.net.NetworkInterface;
import java.util.UUID;

public class DevicesUtils {

    public static String getDeviceModel(Context context) {
        // The context is not used; the value comes only from Build.
        return Build.MODEL;
    }

    public static String getDeviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getDeviceInfo(Context context) {
        // The result has the form "<maker> <model>, Android <release> (API <level>)".
        return getDeviceName() + ", Android " + getOsVersion() + " (API " + Build.VERSION.SDK_INT + ")";
    }

    public static boolean isEmulator() {
        // Matches build strings known from common emulator images. Any single match counts as an
        // emulator.
        return Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.contains("emulator")
                || Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK built for")
                || Build.HARDWARE.contains("goldfish") || Build.HARDWARE.contains("ranchu");
    }

    /**
     * 设备标识：ANDROID_ID（读取无需权限）
     */
    @SuppressLint("HardwareIds")
    public static String getDeviceIdentifier(boolean checkPermission) {
        // checkPermission is not used, because reading ANDROID_ID needs no permission; a null
        // result becomes "".
        String id = Settings.Secure.getString(UserAppHelper.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    /**
     * 本机 UUID：首次生成后保存，之后不变
     */
    public static String getDeviceUuid(Context context) {
        String uuid = SharedPreferencesUtil.getInstance().getString(context, "device_uuid", "");
        // An empty value means no UUID has been stored yet. A random UUID is then saved, so later
        // calls return the same one.
        if (TextUtils.isEmpty(uuid)) {
            uuid = UUID.randomUUID().toString();
            SharedPreferencesUtil.getInstance().setString(context, "device_uuid", uuid);
        }
        return uuid;
    }

    /**
     * wlan0 的 MAC 地址，没有时为空
     */
    public static String getMacAddress() {
        try {
            NetworkInterface wlan = NetworkInterface.getByName("wlan0");
            // There is no address when the interface is missing or does not report one.
            byte[] mac = wlan == null ? null : wlan.getHardwareAddress();
            if (mac == null) {
                return "";
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : mac) {
                // A colon is put before every byte except the first, and each byte is written as
                // two uppercase hex digits, for example "02:AB:0F".
                sb.append(sb.length() == 0 ? "" : ":").append(String.format("%02X", b));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
