package androidx.webkit.internal;

/**
 *    空占位类
 */
public final class Dwcw {
}
