/*
 * Checks DurationTracker's marks: finish reports one event for a mark and drops it, and a
 * difference needs both marks. DebugLogger's trace sets no mark while its logging is off.
 */
package com.common.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.log.DebugLogger;

import com.common.common.FrameworkTest;

import org.junit.Test;

/** Durations between marks, and the debug log that would time them. */
public class DurationTrackerTest extends FrameworkTest {

    @Test
    public void finishReportsTheDurationOnceAndForgetsTheMark() {
        DurationTracker tracker = DurationTracker.getInstance();
        // Marking 1500 ms in the past gives finish a positive elapsed time without sleeping.
        tracker.markAt("dress_up", System.currentTimeMillis() - 1500);
        tracker.finish("dress_up");
        // The second finish finds no mark and reports nothing, so one event is logged in total.
        tracker.finish("dress_up");
        assertEquals(1, events("").size());
        assertTrue(events("").get(0).contains("name=dress_up"));
        assertNull(tracker.getElapsed("dress_up"));
    }

    @Test
    public void differenceIsAbsoluteAndNeedsBothMarks() {
        DurationTracker tracker = DurationTracker.getInstance();
        tracker.markAt("a", 5000);
        tracker.markAt("b", 2000);
        // 5000 - 2000 = 3000. A mark that was never set makes the result null instead of a number.
        assertEquals(Long.valueOf(3000), tracker.getDifference("a", "b"));
        assertNull(tracker.getDifference("a", "missing"));
    }

    @Test
    public void debugLoggerTimesNothingWhileItsLoggingIsOff() throws Exception {
        assertEquals("", DebugLogger.logTagSdk);
        // With logging off, startTrace leaves no mark, even after time has passed.
        DebugLogger.startTrace("scene");
        Thread.sleep(2);
        assertNull(DurationTracker.getInstance().getElapsed("scene"));
    }
}
