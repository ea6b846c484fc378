package androidx.work.impl.utils;

/**
 *    空占位类
 */
public final class Dwcw {

}
