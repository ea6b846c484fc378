/*
 * Answers install-time, package, storage and file-checksum questions for the app, using
 * VersionUtil package lookups and file I/O, through a lazily created shared instance.
 */
package com.common.common.utils;

import android.content.Context;
import android.content.pm.PackageInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;

import appinfo.VersionUtil;

/**
 * 安装时间、安装包与存储相关
 */
public class InstallTimeHelper {
    private static InstallTimeHelper instance;

    public static synchronized InstallTimeHelper getInstance() {
        if (instance == null) {
            instance = new InstallTimeHelper();
        }
        return instance;
    }

    /** 首次安装时间（ms），取不到为 0 */
    public long getInstallTime(Context context) {
        PackageInfo info = VersionUtil.getPackageInfo(context, context.getPackageName());
        // A missing package info gives 0, which isInstallTimeValid treats as invalid.
        return info == null ? 0 : info.firstInstallTime;
    }

    /** 是否新安装（安装后未更新过） */
    public boolean isNewInstall(Context context) {
        PackageInfo info = VersionUtil.getPackageInfo(context, context.getPackageName());
        // Both times are equal only until the app is updated the first time. Missing package info
        // gives false.
        return info != null && info.firstInstallTime == info.lastUpdateTime;
    }

    public boolean isInstallTimeValid(Context context) {
        return getInstallTime(context) > 0;
    }

    public boolean isPackageInstalled(Context context, String packageName) {
        return VersionUtil.getPackageInfo(context, packageName) != null;
    }

    /** 应用数据目录的可用空间（字节） */
    public long getStorageSize(Context context) {
        // The space counted is on the volume that holds the app's files directory.
        return context.getFilesDir().getUsableSpace();
    }

    /** 文件内容的 CRC32，读取失败为 0 */
    public int hashFile(Context context, File file) {
        CRC32 crc = new CRC32();
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            // Reads the file in 8 KB blocks and feeds each block into the checksum until read
            // signals the end of the file.
            for (int n; (n = in.read(buffer)) > 0; ) {
                crc.update(buffer, 0, n);
            }
        } catch (IOException e) {
            LogUtils.e("COM-InstallTimeHelper", e.getMessage());
            return 0;
        }
        // The unsigned 32-bit value is cast to int, so values above 0x7FFFFFFF come out negative;
        // for example, 0xFFFFFFFF becomes -1.
        return (int) crc.getValue();
    }
}
