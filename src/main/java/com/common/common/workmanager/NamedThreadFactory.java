/*
 * Creates threads that share one uncaught-exception handler. Threads are named either by a fixed
 * prefix or, when no prefix is given, by a running counter. The handler reports through
 * WorkManagerSampler when sampling is enabled but not sampled, always prints the stack trace, and
 * rethrows when sampled.
 */
package com.common.common.workmanager;

import app.sampling.WorkManagerSampler;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * description: 带异常捕获的线程工厂
 */

class NamedThreadFactory implements ThreadFactory {

    private Thread.UncaughtExceptionHandler exceptionHandler = (t, e) -> handleUncaught(t, e);
    private AtomicInteger threadCounter;
    private String namePrefix;

    public NamedThreadFactory() {
        this(null);
    }

    public NamedThreadFactory(String name) {
        if (TextUtils.isEmpty(name)) {
            // A null or empty name switches to counter mode, in which newThread overwrites
            // namePrefix for every thread.
            threadCounter = new AtomicInteger(0);
        }
        this.namePrefix = name;
    }

    private void handleUncaught(Thread t, Throwable e) {
        if (WorkManagerSampler.sampled) {
            // 已抽中时不上报
        } else if (WorkManagerSampler.enabled) {
            // 启用，且未抽中，上报异常
            HashMap map = new HashMap<>(1);
            map.put("exception", namePrefix + " catch exception: " + e.getMessage());
            WorkManagerSampler.report(map);
        }
        e.printStackTrace();
        // When sampled, the exception is rethrown as a RuntimeException that carries only the
        // message.
        if (WorkManagerSampler.sampled) {
            // 已抽中时重新抛出异常
            throw new RuntimeException(e.getMessage());
        }
    }

    @Override
    public synchronized Thread newThread(@NonNull Runnable r) {
        if (threadCounter != null){
            // Synchronized so that counter value and name stay paired: threads are named 0, 1, 2
            // and so on, and namePrefix keeps the last name, which the handler reports.
            namePrefix = "" + threadCounter.getAndIncrement();
        }
        Thread thread = new Thread(null, r, namePrefix, 0);
        thread.setUncaughtExceptionHandler(exceptionHandler);
        return thread;
    }
}
