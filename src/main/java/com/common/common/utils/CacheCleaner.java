/*
 * Empties the app's cache directory by deleting its files depth-first. The cache directory itself
 * is kept.
 */
package com.common.common.utils;

import android.content.Context;

import java.io.File;

public class CacheCleaner {

    /**
     * 清空应用缓存目录
     */
    public static void clear(Context context) {
        deleteContents(context.getCacheDir());
    }

    private static void deleteContents(File dir) {
        File[] files = dir.listFiles();
        // listFiles gives null when the path is not a readable directory, which ends that branch.
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                // A directory's contents are cleared first, because a non-empty directory cannot
                // be deleted.
                deleteContents(file);
            }
            file.delete();
        }
    }
}
