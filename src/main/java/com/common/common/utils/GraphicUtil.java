/*
 * Reads the device's OpenGL ES version string from ActivityManager's configuration info on the
 * first call and keeps it in a static field for later calls.
 */
package com.common.common.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;

/**
 * 图形渲染相关的工具类
 *
 */
public class GraphicUtil {

    private static String glEsVersion;

    /**
     * 获取当前设备的opengl版本。
     */
    public static String getGlEsVersion2(Context context){
        if(glEsVersion == null){
            try{
                ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
                ConfigurationInfo info = am.getDeviceConfigurationInfo();
                //拿到的版本数字为手机实际支持的最高 opengles 版本。

                glEsVersion = info.getGlEsVersion();

                LogUtils.d("COM-GraphicUtil","当前获取到的 opengles 版本为 = "+glEsVersion);
            }catch (Exception e){
                e.printStackTrace();
                // On any exception the literal string "null" is cached, so later calls return it
                // without querying again.
                glEsVersion = "null";
            }
        }
        return glEsVersion;
    }
}
