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

    private long taskStartTime = 0;
    private String currentTaskName = null;
    private ArrayList<ThreadInfoBean> taskInfos;

    public MonitoredThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue, ThreadFactory threadFactory, RejectedExecutionHandler handler) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory, handler);
    }

    @Override
    protected void beforeExecute(Thread t, Runnable r) {
        super.beforeExecute(t, r);
        if (WorkManagerSampler.enabled) {
            if (taskInfos == null) {
                taskInfos = new ArrayList<>();
            }
            taskStartTime = System.currentTimeMillis();
            if (r instanceof NamedRunnable) {
                currentTaskName = ((NamedRunnable) r).getRunnableName();
            } else {
                currentTaskName = r.toString();
            }
        }
    }

    @Override
    protected void afterExecute(Runnable r, Throwable t) {
        super.afterExecute(r, t);
        if (WorkManagerSampler.enabled) {
            if (taskStartTime != 0) {
                synchronized (taskInfos) {
                    long startTimeDiff = System.currentTimeMillis() - WorkManagerSampler.startTime;
                    long taskDuration = System.currentTimeMillis() - taskStartTime;
                    ThreadInfoBean info = new ThreadInfoBean(currentTaskName, startTimeDiff, taskDuration);
                    if (taskInfos != null) {
                        taskInfos.add(info);
                    }
                }
            }
            taskStartTime = 0;
            currentTaskName = null;
        }
    }

    @Deprecated
    @Override
    protected void terminated() {}

    @Deprecated
    @Override
    public void shutdown() {}
}
