/*
 * Releases a leftover WebView data directory lock file, on API 28 and above. clearWebViewLocks
 * builds candidate lock file paths under the app data directory from the directory-name fields,
 * the process infix and the current process name. It hands the first existing candidate to
 * releaseFileLock. releaseFileLock tries to take a lock on that file. If it succeeds, the file was
 * free and the lock is dropped at once. If no lock is available or opening fails, recreateFile
 * tries to delete the file and create it again empty.
 */
package app.bugfix;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.WebView;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.HashSet;
import java.util.Set;

public class DataDirLockCleaner {

    private static String webViewDirName = "";
    private static String processInfix = "";
    private static String sharedDirName = "";
    private static String lockFileName = "";

    public static void clearWebViewLocks(Context context) {

        // Application.getProcessName and WebView.setDataDirectorySuffix both need API 28, so older
        // versions return here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return;
        }
        try {
            // A HashSet has no defined iteration order, so "first existing" below means first in
            // hash order, not the order in which paths were added.
            Set<String> fileList = new HashSet<>();
            String dataDirPath = context.getDataDir().getAbsolutePath();
            String separator = File.separator;
            String pkgName = context.getPackageName();
            String procName = Application.getProcessName();
            // In the main process, where the process name equals the package name, both the plain
            // and the process-suffixed directories are candidates, four paths in all.
            if (TextUtils.equals(pkgName, procName)) {
                fileList.add(dataDirPath + separator + webViewDirName + separator + lockFileName);
                fileList.add(dataDirPath + separator + webViewDirName + processInfix + procName + separator + lockFileName);
                fileList.add(dataDirPath + separator + sharedDirName + separator + lockFileName);
                fileList.add(dataDirPath + separator + sharedDirName + processInfix + procName + separator + lockFileName);
            } else {
                // A secondary process gets its own WebView data directory named after the process,
                // and only the suffixed paths are checked. The framework only accepts this call
                // before WebView is first used in the process.
                WebView.setDataDirectorySuffix(procName);
                fileList.add(dataDirPath + separator + webViewDirName + processInfix + procName + separator + lockFileName);
                fileList.add(dataDirPath + separator + sharedDirName + processInfix + procName + separator + lockFileName);
            }
            // 只处理第一个存在的锁文件
            for (String filePath : fileList) {
                File file = new File(filePath);
                if (file.exists()) {
                    releaseFileLock(file);
                    break;
                }
            }

        } catch (Exception e) {
            // Any failure is printed and ignored, so the caller's startup continues.
            e.printStackTrace();
        }

    }

    /**
     * 重建文件
     */
    private static void recreateFile(File file) {
        try {
            // The file is recreated only when delete reports success and a follow-up exists check
            // confirms the file is gone. Otherwise it is left untouched.
            boolean deleteResult = file.delete();
            boolean fileExists = file.exists();
            //文件删除成功且文件不存在，则重新创建文件
            if (deleteResult && !fileExists) {
                file.createNewFile();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 释放锁的操作
     */
    private static void releaseFileLock(File file) {
        FileLock fileLock = null;
        RandomAccessFile randomAccessFile = null;

        try {
            randomAccessFile = new RandomAccessFile(file, "");
            FileChannel channel = randomAccessFile.getChannel();
            // tryLock returns null when another process holds the lock. It throws
            // OverlappingFileLockException when this JVM already holds one. Both cases end in
            // recreateFile.
            fileLock = channel.tryLock();
            if (fileLock != null) {
                // Getting the lock means no one else holds it, so it is released at once. The
                // second close in finally has no effect on a lock that is already released.
                fileLock.close();
            } else {
                recreateFile(file);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Open and lock failures also fall back to recreating the file.
            recreateFile(file);
        } finally {
            if (fileLock != null) {
                try {
                    fileLock.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Closing the RandomAccessFile also closes the channel obtained from it.
            if (randomAccessFile != null) {
                try {
                    randomAccessFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
