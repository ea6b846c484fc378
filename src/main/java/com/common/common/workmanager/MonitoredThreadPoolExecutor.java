/*
 * Thread pool that times each task while WorkManagerSampler.enabled is true, recording the task's
 * name, its duration and when it ended relative to WorkManagerSampler.startTime. beforeExecute
 * stores the start time and the name in thread-locals of the worker, and afterExecute reads them
 * back, appends a ThreadInfoBean to a shared list and clears them. Its shutdown and terminated
 * overrides do nothing.
 */
package com.common.common.workmanager;

import app.sampling.WorkManagerSampler;

import com.common.common.workmanager.monitor.ThreadInfoBean;

import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class MonitoredThreadPoolExecutor extends ThreadPoolExecutor {

    /**
     * 0 marks that no start was recorded for the current task on this thread.
     */
    private final ThreadLocal<Long> taskStartTime = ThreadLocal.withInitial(() -> 0L);
    private final ThreadLocal<String> currentTaskName = new ThreadLocal<>();
    private ArrayList<ThreadInfoBean> taskInfos;

    public MonitoredThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue, ThreadFactory threadFactory, RejectedExecutionHandler handler) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory, handler);
    }

    @Override
    protected void beforeExecute(Thread t, Runnable r) {
        super.beforeExecute(t, r);
        if (WorkManagerSampler.enabled) {
            // Locks on the executor so that concurrent workers create the list only once.
            synchronized (this) {
                if (taskInfos == null) {
                    taskInfos = new ArrayList<>();
                }
            }
            taskStartTime.set(System.currentTimeMillis());
            if (r instanceof NamedRunnable) {
                currentTaskName.set(((NamedRunnable) r).getRunnableName());
            } else {
                currentTaskName.set(r.toString());
            }
        }
    }

    @Override
    protected void afterExecute(Runnable r, Throwable t) {
        super.afterExecute(r, t);
        if (WorkManagerSampler.enabled) {
            // Skips tasks whose start was not recorded, such as tasks that began before sampling
            // was enabled.
            if (taskStartTime.get() != 0) {
                synchronized (taskInfos) {
                    long startTimeDiff = System.currentTimeMillis() - WorkManagerSampler.startTime;
                    long taskDuration = System.currentTimeMillis() - taskStartTime.get();
                    ThreadInfoBean info = new ThreadInfoBean(currentTaskName.get(), startTimeDiff, taskDuration);
                    if (taskInfos != null) {
                        taskInfos.add(info);
                    }
                }
            }
            taskStartTime.set(0L);
            // Worker threads are reused, so both values are cleared to keep one task's data out of
            // the next task's record.
            currentTaskName.remove();
        }
    }

    @Deprecated
    @Override
    protected void terminated() {}

    /**
     * Empty override: calling shutdown leaves the pool accepting and running tasks.
     */
    @Deprecated
    @Override
    public void shutdown() {}
}
