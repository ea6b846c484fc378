/*
 * Runs loader tasks on a fixed scheduled thread pool, either immediately or after a delay in
 * milliseconds, and turns any scheduling failure into a reported error and a false result instead
 * of a thrown exception.
 */
package io.bidmachine.ads.networks.gam_dynamic;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import io.bidmachine.core.ErrorReporter;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

class ScheduledTaskRunner implements AdLoader {

    // One thread less than the CPU count, kept between 2 and 4
    private static final int POOL_SIZE = Math.max(2, Math.min(Runtime.getRuntime().availableProcessors() - 1, 4));

    @NonNull
    @VisibleForTesting
    final ScheduledExecutorService scheduler;

    public ScheduledTaskRunner() {
        // With 1 or 2 CPUs the pool gets 2 threads, and with 8 CPUs it gets min(7, 4) = 4.
        this(Executors.newScheduledThreadPool(POOL_SIZE));
    }

    public ScheduledTaskRunner(@NonNull ScheduledExecutorService scheduler) {
        this.scheduler = scheduler;
    }

    @Override
    public boolean execute(@NonNull Runnable task) {
        return schedule(task, 0L);
    }

    @Override
    public boolean schedule(@NonNull Runnable task, long delayMillis) {
        try {
            scheduler.schedule(task, delayMillis, TimeUnit.MILLISECONDS);
            return true;
        } catch (Throwable t) {
            ErrorReporter.report(t);
            return false;
        }
    }

}
