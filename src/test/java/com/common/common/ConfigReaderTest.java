/*
 * Checks the fallbacks of the build-time config reads: each typed getter returns its default
 * argument, and a missing pay config also shows a toast naming PayConstant and leaves pay
 * disabled.
 */
package com.common.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The build-time config: no config class in this build, so every read falls back. */
public class ConfigReaderTest extends FrameworkTest {

    @Test
    public void missingConfigGivesTheDefaults() {
        assertEquals(3, ConfigReader.getIntConfig("AD_COUNT", 3));
        assertTrue(ConfigReader.getBooleanConfig("AD_ON", true));
        assertEquals("key", ConfigReader.getStringConfig("UMENG_APPKEY", "key"));
    }

    @Test
    public void missingPayConfigWarnsThatThePackageMustNotShip() {
        // With no pay config to read, the default "none" comes back, and the toast is the side
        // effect checked next.
        assertEquals("none", ConfigReader.getPayStringConfig("PAY_ID", "google", "none"));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("PayConstant"));
        assertFalse(UserAppHelper.isPayEnabled());
    }
}
