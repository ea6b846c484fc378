/*
 * Exercises UserAppHelper's static calls on the Robolectric app: typed preferences and the stored
 * launch count, the debug level, startup tasks that must all be marked done, device and package
 * info, the activity list kept from lifecycle callbacks, toasts and the shared executor.
 * FrameworkTest clears the helper's singleton and flags after each test, so each test starts as a
 * fresh process would.
 */
package com.common.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Build;

import com.dravinor.magic.princess.doll.avatar.dressup.games.GameAct;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The framework calls of UserAppHelper, on the started app. */
public class UserAppHelperTest extends FrameworkTest {

    @Test
    public void preferencesAndLaunchCountKeepTheirValues() {
        UserAppHelper.setIntPref("level", 4);
        UserAppHelper.setStringPref("name", "doll");
        UserAppHelper.setBooleanPref("sound", true);
        assertEquals(4, UserAppHelper.getIntPref("level", 0));
        assertEquals("doll", UserAppHelper.getStringPref("name", ""));
        assertTrue(UserAppHelper.getBooleanPref("sound", false));
        assertEquals("a key of another type reads as the default", 9, UserAppHelper.getIntPref("name", 9));

        // A fresh install reads -2 here, while LaunchStats counts 1 after the same start in
        // AppStartTest, so the two counts are stored separately.
        assertEquals(-2, UserAppHelper.getLaunchCount());
        UserAppHelper.setLaunchCount(7);
        assertEquals(7, UserAppHelper.getLaunchCount());
    }

    @Test
    public void debugLevelOneIsTheStoredFlagAndThreeNeedsTheDebugLogToo() {
        // Level 1 answers from the flag stored by setDebugLevel(1), while level 2 stays 0 and
        // level 3 stays 0 until the debug log is also on.
        UserAppHelper.setDebugLevel(1);
        assertEquals(1, UserAppHelper.getDebugLevel(1));
        assertEquals(0, UserAppHelper.getDebugLevel(3));
        assertEquals(0, UserAppHelper.getDebugLevel(2));
        // setDebug(true) also makes isDebuggable true, and that is what lets level 3 return 1
        // below.
        UserAppHelper.setDebug(true);
        assertTrue(UserAppHelper.isDebuggable());
        assertEquals(1, UserAppHelper.getDebugLevel(3));
    }

    @Test
    public void startupTasksAreDoneWhenEachIsMarkedAndKeptOnesSurviveARestart() throws Exception {
        UserAppHelper helper = UserAppHelper.getInstance();
        // When no task is registered, nothing is pending, so the startup counts as done.
        assertTrue("no task registered", helper.isStartupTasksDone());
        helper.registerTask("everyStart", true);
        helper.registerTask("once", false);
        assertFalse(helper.isStartupTasksDone());
        helper.markTaskDone("everyStart", true);
        assertFalse(helper.isStartupTasksDone());
        helper.markTaskDone("once", false);
        assertTrue(helper.isStartupTasksDone());

        // Clearing the singleton acts as a restart. The task registered with false keeps its done
        // mark, and the one registered with true starts undone again.
        setStatic(UserAppHelper.class, "instance", null);
        UserAppHelper restarted = UserAppHelper.getInstance();
        restarted.registerTask("once", false);
        assertTrue(restarted.isStartupTasksDone());
        restarted.registerTask("everyStart", true);
        assertFalse(restarted.isStartupTasksDone());
    }

    @Test
    public void deviceAndAppInfo() {
        assertEquals("Dress-up Game", UserAppHelper.getAppName());
        assertEquals(Build.MODEL, UserAppHelper.getDeviceModel(app()));
        assertTrue(UserAppHelper.getPackageInfo(app()).endsWith(" 2.50 (250)"));
        // In this build the channel reads back as the version name, 2.50.
        assertEquals("2.50", UserAppHelper.getChannel(app()));
        String uuid = UserAppHelper.getDeviceUuid(app());
        // 36 characters is the hyphenated UUID form. The second call returns the same value, so
        // the id is made once and kept.
        assertEquals(36, uuid.length());
        assertEquals(uuid, UserAppHelper.getDeviceUuid(app()));
        assertEquals("", UserAppHelper.getSdkChannel());
        assertEquals("", UserAppHelper.getAppKey());
    }

    @Test
    public void activityListFollowsTheActivitiesLifecycle() {
        // No activity has resumed yet, so the app does not count as foreground.
        assertFalse(UserAppHelper.isAppForeground());
        ActivityController<GameAct> first = Robolectric.buildActivity(GameAct.class).setup();
        ActivityController<GameAct> second = Robolectric.buildActivity(GameAct.class).setup();
        // Each setup runs create through resume, and both activities are listed with the latest on
        // top.
        assertEquals(2, UserAppHelper.getActivityList().size());
        assertSame(second.get(), UserAppHelper.getTopActivity());
        assertTrue(UserAppHelper.isAppForeground());

        // After the top activity is destroyed and the other is only stopped, the stopped one is
        // top again, but with none started the app is in the background. Only destroy removes an
        // activity from the list.
        second.pause().stop().destroy();
        first.pause().stop();
        assertSame(first.get(), UserAppHelper.getTopActivity());
        assertFalse(UserAppHelper.isAppForeground());
        first.destroy();
        assertNull(UserAppHelper.getTopActivity());
    }

    @Test
    public void toastShowsTheMessage() {
        UserAppHelper.showToast("saved");
        assertEquals("saved", ShadowToast.getTextOfLatestToast());
        // A finishing activity is skipped: the notification shows nothing, so the latest toast is
        // still "saved".
        Activity closing = Robolectric.buildActivity(GameAct.class).setup().get();
        closing.finish();
        UserAppHelper.showNotification(closing, "late", false);
        assertEquals("saved", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void executorRunsTasks() throws Exception {
        CountDownLatch ran = new CountDownLatch(1);
        // The latch only confirms that the task ran on some thread within five seconds, without
        // depending on which thread.
        UserAppHelper.getExecutor().execute(ran::countDown);
        assertTrue(ran.await(5, TimeUnit.SECONDS));
    }
}
