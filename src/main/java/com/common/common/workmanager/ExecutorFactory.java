/*
 * Static entry points for running tasks. configure passes monitoring settings to
 * WorkManagerSampler, the execute methods hand NamedRunnable tasks to the two shared pools held by
 * ThreadPoolManager, and the new methods build fresh single-thread executors.
 */
package com.common.common.workmanager;

import app.sampling.MonitorListener;
import app.sampling.WorkManagerSampler;

import androidx.annotation.NonNull;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * desc   : 线程池工厂
 */
public class ExecutorFactory {

    /**
     * 配置线程监控
     */
    public static void configure(boolean enabled, String pkg, MonitorListener monitorListener) {
        WorkManagerSampler.init(enabled, pkg, monitorListener);
    }

    /**
     * 使用缓存线程池执行任务
     * <p>
     * 核心线程数为0，最大线程数400，空闲线程30毫秒后回收
     * */
    public static void executeCached(@NonNull NamedRunnable task) {
        ThreadPoolManager.getInstance().executeCached(task);
    }

    /**
     * 使用有界线程池执行任务
     * <p>
     * 核心线程数为可用处理器数量，队列容量20，被拒绝的任务交给缓存线程池执行
     * */
    public static void executeBounded(@NonNull NamedRunnable task) {
        ThreadPoolManager.getInstance().executeBounded(task);
    }

    public static ScheduledExecutorService newScheduledExecutor(String prefix) {
        // Each call builds a new executor, and the caller must shut it down; with a non-empty
        // prefix the factory's counter is off, so the one thread is named exactly prefix.
        return Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory(prefix));
    }

    public static ExecutorService newSingleExecutor(String prefix) {
        return Executors.newSingleThreadExecutor(new NamedThreadFactory(prefix));
    }

    /**
     * Returns the same lazily built cached pool that executeCached uses.
     */
    public static MonitoredThreadPoolExecutor getCachedPool() {
        return ThreadPoolManager.getInstance().getCachedPool();
    }
}
