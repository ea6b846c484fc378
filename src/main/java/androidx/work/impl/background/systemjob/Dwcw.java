package androidx.work.impl.background.systemjob;

/**
 *    空占位类
 */
public final class Dwcw {
}
