/*
 * Checks LaunchStats' launch counting, kept in total, per version and per launch day. It also
 * checks where the first play time and play count are read: from the game's player prefs for a
 * game app, and from the helper's own prefs otherwise. Clearing the singleton between reads acts
 * as a new process reading the stored state.
 */
package com.common.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.common.common.AppType;
import com.common.common.ChannelConfig;
import com.common.common.FrameworkTest;
import com.common.common.UserAppHelper;

import org.junit.Test;

/** Launch statistics: launches per version, launches per launch day, first play time. */
public class LaunchStatsTest extends FrameworkTest {

    /**
     * Writes straight into the player-prefs file named from the package, which LaunchStats reads
     * as the game's own data for a game app.
     */
    private static void setPlayerPref(String key, int value) {
        app().getSharedPreferences(app().getPackageName() + ".v2.playerprefs", Context.MODE_PRIVATE)
                .edit().putInt(key, value).commit();
    }

    @Test
    public void launchesAreCountedPerVersionAndPerLaunchDay() throws Exception {
        LaunchStats stats = LaunchStats.getInstance();
        assertTrue(stats.isFirstLaunchToday());
        stats.recordLaunch(app());
        // The app's start already counted one launch, so this call makes 2, and the counter for
        // launch day 1 reaches 2 as well.
        assertEquals(2, stats.getLaunchCount());
        assertEquals(2, UserAppHelper.getIntPref("UpdateUserLauncherCount_1", 0));

        // The game recorded its first play a day ago: today is launch day 2, counted afresh.
        setPlayerPref("user_firstPlayTime", (int) (System.currentTimeMillis() / 1000 - 24 * 60 * 60));
        // A first play 86400 seconds ago puts today on launch day 2, and the new instance reads
        // that stored time afresh.
        setStatic(LaunchStats.class, "instance", null);
        LaunchStats nextDay = LaunchStats.getInstance();
        assertEquals(2, nextDay.getLaunchDays(app()));
        nextDay.recordLaunch(app());
        // Reaching a new launch day makes this the first launch of that day again.
        assertTrue(nextDay.isFirstLaunchToday());
        // The total goes on from 2 to 3, while the counter for day 2 starts at 1.
        assertEquals(3, nextDay.getLaunchCount());
        assertEquals(1, UserAppHelper.getIntPref("UpdateUserLauncherCount_2", 0));
    }

    @Test
    public void gameAppReadsThePlayerPrefsAndOtherAppsTheirOwn() {
        setPlayerPref("user_firstPlayTime", 1000);
        setPlayerPref("user_playTimes", 5);
        UserAppHelper.setIntPref("user_firstPlayTime", 2000);
        // For the default game app type, the player prefs win over the helper's own value of 2000.
        assertEquals(1000, LaunchStats.getFirstPlayTime(app()));
        assertEquals(5, LaunchStats.getPlayTimes(app()));

        // appType is static, and FrameworkTest sets it back to C_GAME_APP after each test.
        ChannelConfig.appType = AppType.SDK;
        assertEquals(2000, LaunchStats.getFirstPlayTime(app()));
        // No play count is stored yet, so the first read counts as play 1 and writes it.
        assertEquals(1, LaunchStats.getPlayTimes(app()));
        assertEquals("first play count is stored", 1, UserAppHelper.getIntPref("user_playTimes", 0));
    }

    @Test
    public void otherAppsStartCountingLaunchDaysToday() {
        ChannelConfig.appType = AppType.SDK;
        // With no first play time stored, the SDK path takes now as the first play and stores it,
        // so today is launch day 1.
        assertEquals(1, LaunchStats.getInstance().getLaunchDays(app()));
        int stored = UserAppHelper.getIntPref("user_firstPlayTime", 0);
        assertFalse(stored == 0);
        // The time is stored in seconds, so it is compared with the clock divided by 1000, within
        // a minute.
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - stored) < 60);
    }
}
