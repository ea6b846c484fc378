/*
 * Checks ExecutorFactory's pools and the WorkManagerSampler that watches them. Tasks run on
 * threads named for the task or the executor, and a full bounded pool hands extra tasks to the
 * cached pool. When every cached thread is busy, the task runs on the caller, and an enabled
 * sampler reports a pool thread's uncaught exception to its listener. The parsing of the sampler's
 * rate string is checked last.
 */
package com.common.common.workmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.sampling.MonitorListener;
import app.sampling.WorkManagerSampler;

import com.common.common.FrameworkTest;

import org.junit.Test;

import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/** The thread pools and the sampler that watches them. */
public class ExecutorFactoryTest extends FrameworkTest {

    /**
     * Wraps a lambda in a NamedRunnable, whose name becomes the running thread's name, as the
     * first test checks.
     */
    private static NamedRunnable task(String name, Runnable body) {
        return new NamedRunnable(name) {
            @Override
            protected void execute() {
                body.run();
            }
        };
    }

    /** A task that holds its pool thread until released. */
    private static NamedRunnable busy(int i, CountDownLatch release) {
        return task("busy" + i, () -> {
            try {
                // Waits on the latch for at most ten seconds, so a test that fails before
                // releasing cannot block pool threads forever.
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so that the pool can still see the interrupt.
                Thread.currentThread().interrupt();
            }
        });
    }

    /**
     * Ignores log calls and keeps the last reported attribute map, counting the latch down so the
     * test can wait for a report made on another thread.
     */
    private static MonitorListener listener(AtomicReference<HashMap<String, Object>> reported, CountDownLatch latch) {
        return new MonitorListener() {
            @Override
            public void log(String tag, String message) {
            }

            @Override
            public void reportEvent(HashMap<String, Object> attr) {
                reported.set(attr);
                latch.countDown();
            }
        };
    }

    @Test
    public void poolsRunTasksOnThreadsNamedForThem() throws Exception {
        AtomicReference<String> cachedName = new AtomicReference<>();
        CountDownLatch ran = new CountDownLatch(1);
        ExecutorFactory.executeCached(task("dress", () -> {
            cachedName.set(Thread.currentThread().getName());
            ran.countDown();
        }));
        assertTrue(ran.await(5, TimeUnit.SECONDS));
        // The cached pool's thread ran under the task's name, "dress".
        assertEquals("dress", cachedName.get());

        ExecutorService single = ExecutorFactory.newSingleExecutor("cm-single");
        // Single and scheduled executors name their threads with the name given at creation.
        assertEquals("cm-single", single.submit(() -> Thread.currentThread().getName()).get());
        single.shutdown();
        String scheduled = ExecutorFactory.newScheduledExecutor("cm-timer")
                .schedule(() -> Thread.currentThread().getName(), 10, TimeUnit.MILLISECONDS).get();
        assertEquals("cm-timer", scheduled);
    }

    @Test
    public void boundedPoolHandsRejectedTasksToTheCachedPool() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        // 64 threads busy and 20 tasks queued fill the bounded pool.
        for (int i = 0; i < 84; i++) {
            // Each busy task holds its thread until release, so the 85th task finds no room and
            // goes to the cached pool.
            ExecutorFactory.executeBounded(busy(i, release));
        }
        CountDownLatch overflowRan = new CountDownLatch(1);
        // If this task were dropped, the latch would never reach zero and the await would fail
        // after five seconds.
        ExecutorFactory.executeBounded(task("overflow", overflowRan::countDown));
        try {
            assertTrue(overflowRan.await(5, TimeUnit.SECONDS));
        } finally {
            // The release is in finally, so the 84 blocked threads end even when the assertion
            // fails.
            release.countDown();
        }
    }

    @Test
    public void cachedPoolRunsATaskOnTheCallerWhenAllItsThreadsAreBusy() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        // The overflow task runs on this thread and may rename it, so the name is saved here and
        // set back in finally.
        String callerName = Thread.currentThread().getName();
        AtomicReference<Thread> overflowThread = new AtomicReference<>();
        try {
            // 400 blocked tasks are enough to leave the cached pool without a free thread.
            for (int i = 0; i < 400; i++) {
                ExecutorFactory.executeCached(busy(i, release));
            }
            ExecutorFactory.executeCached(task("overflow", () -> overflowThread.set(Thread.currentThread())));
            // The task ran on the calling thread itself, before executeCached returned.
            assertEquals(Thread.currentThread(), overflowThread.get());
        } finally {
            release.countDown();
            Thread.currentThread().setName(callerName);
        }
    }

    @Test
    public void enabledSamplerReportsAnUncaughtExceptionOfAPoolThread() throws Exception {
        AtomicReference<HashMap<String, Object>> reported = new AtomicReference<>();
        CountDownLatch latch = new CountDownLatch(1);
        // Rate "0" leaves sampling off, as the last test shows, yet with the enabled flag set the
        // crash below is still reported.
        ExecutorFactory.configure(true, "0", listener(reported, latch));
        ExecutorFactory.newSingleExecutor("cm-crash").execute(() -> {
            throw new IllegalStateException("boom");
        });
        assertTrue(latch.await(5, TimeUnit.SECONDS));
        // The message joins the thread name, the words "catch exception:" and the exception's
        // message.
        assertEquals("cm-crash catch exception: boom", reported.get().get("exception"));
    }

    @Test
    public void samplingRateIsParsedAndRoundedUp() {
        MonitorListener quiet = listener(new AtomicReference<>(), new CountDownLatch(1));
        // The rate is read as one in N, so 1 samples every run.
        WorkManagerSampler.init(false, "1", quiet);
        assertTrue(WorkManagerSampler.sampled);
        // 0.3 is rounded up to 1, so this run is sampled.
        WorkManagerSampler.init(false, "0.3", quiet);
        assertTrue("0.3 rounds up to 1 in 1", WorkManagerSampler.sampled);
        // Zero, a non-number and an empty string each leave sampling off without throwing.
        WorkManagerSampler.init(false, "0", quiet);
        assertFalse(WorkManagerSampler.sampled);
        WorkManagerSampler.init(false, "often", quiet);
        assertFalse(WorkManagerSampler.sampled);
        WorkManagerSampler.init(false, "", quiet);
        assertFalse(WorkManagerSampler.sampled);
    }
}
