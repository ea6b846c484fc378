/*
 * Static flags and getters with no instance state, exposing VIP and ad status alongside device SDK
 * level, tablet detection and locale country.
 */
package com.unity3d.player;

import android.os.Build;

import java.util.Locale;

public class UnityCallAndroid {
    public static boolean IsVIP = false;

    /**
     * Returns its argument unchanged after storing it.
     */
    public static boolean SetVIPType(boolean vip) {
        IsVIP = vip;
        return vip;
    }

    public static boolean IsPlayingAds = false;

    public static void PlayintAds(boolean playing) {

        IsPlayingAds = playing;
    }

    public static int GetAndroidVersion() {
        return Build.VERSION.SDK_INT;
    }

    public static boolean isTablet() {
        return b5.ScreenUtils.isTablet();
    }

    public static String GetState() {
        // Reads the country of the JVM default locale, not the SIM or network.
        return Locale.getDefault().getCountry();

    }

    /**
     * Defaults to false; CanInitAds only reads it.
     */
    public static boolean _canInitAds;
    public static boolean CanInitAds(){
        return _canInitAds;
    }
}
