/*
 * Base for tasks that rename the worker thread to the task's name and then run the subclass's
 * execute.
 */
package com.common.common.workmanager;

import androidx.annotation.NonNull;

/**
 * 可命名的Runnable，执行时将当前线程名设为该名称
 */
public abstract class NamedRunnable implements Runnable {

    //base name
    public static final String THREAD_PREFIX = "";

    /**
     * 子类中实现的方法
     */
    protected abstract void execute();

    //final name
    private final String runnableName;

    /**
     * @param name 传进来的name无论有没有前缀，都以{@link NamedRunnable#THREAD_PREFIX}开头
     */
    public NamedRunnable(@NonNull String name) {
        // The prefix is always prepended, even when the given name already starts with it.
        runnableName = THREAD_PREFIX + name;
    }

    public String getRunnableName() {
        return runnableName;
    }

    @Override
    public final void run() {
        // The name is not restored afterwards, so a pooled thread keeps it until the next
        // NamedRunnable renames it.
        Thread.currentThread().setName(runnableName);
        execute();
    }
}
