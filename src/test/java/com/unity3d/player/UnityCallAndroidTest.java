/*
 * Checks the static calls that Unity scripts make into UnityCallAndroid: the VIP and ad-playing
 * flags, the Android version, tablet detection by screen size, the country and whether ads may
 * start. Both flags are static, so they are reset after each test.
 */
package com.unity3d.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import com.common.common.FrameworkTest;

import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.Locale;

/** What Unity's scripts ask the Java side. */
public class UnityCallAndroidTest extends FrameworkTest {

    @After
    public void resetFlags() {
        UnityCallAndroid.IsVIP = false;
        UnityCallAndroid.IsPlayingAds = false;
    }

    @Test
    public void answersUnitysCallsOnAPhone() {
        // SetVIPType returns true and stores the flag in the static IsVIP.
        assertTrue(UnityCallAndroid.SetVIPType(true));
        assertTrue(UnityCallAndroid.IsVIP);
        // PlayintAds sets the static IsPlayingAds flag.
        UnityCallAndroid.PlayintAds(true);
        assertTrue(UnityCallAndroid.IsPlayingAds);
        assertEquals(Build.VERSION.SDK_INT, UnityCallAndroid.GetAndroidVersion());
        assertFalse(UnityCallAndroid.isTablet());
        // GetState returns the default locale's country code.
        assertEquals(Locale.getDefault().getCountry(), UnityCallAndroid.GetState());
        assertFalse(UnityCallAndroid.CanInitAds());
    }

    @Test
    @Config(qualifiers = "large")
    public void largeScreenIsATablet() {
        assertTrue(UnityCallAndroid.isTablet());
    }
}
