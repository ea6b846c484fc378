/*
 * Drives the app as Android would. The app start initialises the framework, and the splash
 * StartAct opens GameAct with no animation and finishes. GameAct shows the UnityPlayer and reports
 * one cold launch, and a watcher makes a resumed splash reopen the game until GameAct has resumed.
 * Started activities are read back from Robolectric's record of intents.
 */
package com.dravinor.magic.princess.doll.avatar.dressup.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.view.Window;

import app.sampling.WorkManagerSampler;

import com.common.common.FrameworkTest;
import com.common.common.UserApp;
import com.common.common.UserAppHelper;
import com.common.common.utils.LaunchStats;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The app's start, splash, game screen and restart watcher, as Android runs them. */
public class AppStartTest extends FrameworkTest {

    /**
     * Each call takes the next intent from Robolectric's queue of started activities, so it also
     * consumes that intent; null means no activity was started.
     */
    private static Intent nextStarted() {
        return shadowOf(app()).getNextStartedActivity();
    }

    @Test
    public void appStartInitialisesTheFramework() throws Exception {
        // Robolectric creates the manifest's application before the test, so GameApp's start has
        // already run.
        assertTrue(app() instanceof GameApp);
        assertSame(app(), UserApp.curApp());
        assertSame(app(), UserAppHelper.getApplication());
        assertTrue(UserAppHelper.isInitialized());
        // Initialisation set the sampler's listener, which is read here by reflection.
        assertNotNull(getStatic(WorkManagerSampler.class, "listener"));
        // The start itself counts launch 1, both in total and under the version key 2.50.
        assertEquals(1, LaunchStats.getInstance().getLaunchCount());
        assertEquals(1, UserAppHelper.getIntPref("UpdateUserLauncherCount_2.50", 0));
    }

    @Test
    public void splashOpensTheGameScreenWithNoAnimationAndCloses() {
        // Only create runs: the splash starts GameAct and finishes inside onCreate.
        StartAct splash = Robolectric.buildActivity(StartAct.class).create().get();
        Intent next = nextStarted();
        assertEquals(GameAct.class.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_NO_ANIMATION) != 0);
        assertTrue(splash.isFinishing());

        // initFail on a finishing splash starts no activity.
        splash.initFail();
        assertNull("a closing splash opens nothing on failure", nextStarted());
    }

    @Test
    public void gameScreenShowsThePlayerWithNoTitleAndReportsTheColdLaunchOnce() throws Exception {
        Thread.sleep(5);
        ActivityController<GameAct> controller = Robolectric.buildActivity(GameAct.class).setup();
        GameAct game = controller.get();
        // GameAct requests no title bar and places the Unity view first in the content frame.
        assertTrue(game.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
        ViewGroup content = game.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof UnityPlayer);
        // A second resume does not report again, so there is one cold launch, and the app is not
        // marked as restored.
        controller.pause().resume();
        assertEquals(1, events("app_launch").size());
        assertTrue(events("app_launch").get(0).contains("type=cold_launch"));
        assertFalse(UserApp.curApp().isRestored());
    }

    @Test
    public void splashResumedAfterStartReopensTheGameUntilTheGameScreenResumes() {
        ActivityController<StartAct> splash = Robolectric.buildActivity(StartAct.class).create();
        // Discards the GameAct intent from onCreate, so the next intent checked comes from resume.
        nextStarted();
        splash.start().resume();
        // Resuming the splash started GameAct again, because the game screen had not resumed yet.
        assertEquals(GameAct.class.getName(), nextStarted().getComponent().getClassName());

        // Setting up GameAct runs its resume, after which a new splash's resume opens nothing.
        Robolectric.buildActivity(GameAct.class).setup();
        ActivityController<StartAct> again = Robolectric.buildActivity(StartAct.class).create();
        nextStarted();
        again.start().resume();
        assertNull("the watcher is gone once the game screen resumed", nextStarted());
    }
}
