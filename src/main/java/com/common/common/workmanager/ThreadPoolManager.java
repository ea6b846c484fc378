/*
 * Holds the two shared pools behind ExecutorFactory, each built on first use under this manager's
 * lock. The cached pool hands each task straight to a free or new thread, and when none is free
 * the task runs on the caller. The bounded pool sends the tasks it rejects to the cached pool.
 */
package com.common.common.workmanager;

import app.sampling.WorkManagerSampler;

import androidx.annotation.NonNull;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

class ThreadPoolManager {

    private static volatile ThreadPoolManager instance = null;

    private MonitoredThreadPoolExecutor cachedPool;
    private MonitoredThreadPoolExecutor boundedPool;

    static ThreadPoolManager getInstance() {
        if (instance == null) {
            // Double-checked locking on ExecutorFactory.class; the volatile field makes the fully
            // built instance visible to threads that skip the lock.
            synchronized (ExecutorFactory.class) {
                if (instance == null) {
                    instance = new ThreadPoolManager();
                }
            }
        }
        return instance;
    }

    synchronized MonitoredThreadPoolExecutor getCachedPool() {
        if (cachedPool == null) {
            int maximumPoolSize = 400;
            RejectedExecutionHandler rejectedExecutionHandler = new RejectedExecutionHandler() {
                @Override
                public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
                    if (!executor.isShutdown()) {
                        // If a queued task can be taken, that taken task is not run and this one
                        // is submitted again; otherwise the submitting thread runs it, still
                        // holding the manager's lock when the call came from executeCached.
                        if (executor.getQueue().poll() != null) {
                            executor.execute(r);
                        } else {
                            // 400个线程都在忙，由提交任务的线程执行
                            r.run();
                        }
                        if (r instanceof NamedRunnable) {
                            WorkManagerSampler.log("rejectedExecution----name:" + ((NamedRunnable) r).getRunnableName());
                        }
                    }
                }
            };
            int corePoolSize = 0;
            cachedPool = new MonitoredThreadPoolExecutor(corePoolSize, maximumPoolSize,
                    30L, TimeUnit.MILLISECONDS, // 空闲线程等待30毫秒后回收
                    new SynchronousQueue<Runnable>(), new NamedThreadFactory(),
                    rejectedExecutionHandler
            );
        }
        return cachedPool;
    }

    /**
     * 使用缓存线程池执行
     */
    synchronized void executeCached(@NonNull NamedRunnable task) {
        getCachedPool().execute(task);
    }

    /**
     * 使用有界线程池执行
     */
    synchronized void executeBounded(@NonNull NamedRunnable task) {
        getBoundedPool().execute(task);
    }

    synchronized MonitoredThreadPoolExecutor getBoundedPool() {
        if (boundedPool == null) {
            int cpuNums = Runtime.getRuntime().availableProcessors();
            int maximumPoolSize = 64;

            RejectedExecutionHandler rejectedExecutionHandler = new RejectedExecutionHandler() {
                @Override
                public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
                    // Runs on the submitting thread, which already holds the manager's lock when
                    // the call came from executeBounded, so the reentrant getCachedPool call does
                    // not block.
                    if (!executor.isShutdown()) {
                        // 交给缓存线程池执行被拒绝的任务
                        getCachedPool().execute(r);
                    }
                }
            };

            // Threads beyond the core start only once the queue is full: with 8 processors, 8
            // tasks get core threads, the next 20 wait in the queue, 56 more get new threads, and
            // the 85th concurrent task goes to the cached pool.
            boundedPool = new MonitoredThreadPoolExecutor(cpuNums, maximumPoolSize,
                    30L, TimeUnit.SECONDS, // 闲置存活时间30秒
                    new ArrayBlockingQueue<Runnable>(20), new NamedThreadFactory(),
                    rejectedExecutionHandler
            );
        }
        return boundedPool;
    }
}
