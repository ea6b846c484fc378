/*
 * An immutable record of one thread-pool task run: its name, start offset and duration.
 */
package com.common.common.workmanager.monitor;

/**
 * 线程池任务的执行记录
 */
public class ThreadInfoBean {
    public final String name;
    /** 距采样开始的毫秒数 */
    public final long startTimeDiff;
    /** 任务耗时（毫秒） */
    public final long duration;

    public ThreadInfoBean(String name, long startTimeDiff, long duration) {
        this.name = name;
        this.startTimeDiff = startTimeDiff;
        this.duration = duration;
    }
}
