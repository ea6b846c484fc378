/*
 * Keeps the channel id and SDK version read from the packaged configuration in a lazily created
 * shared instance.
 */
package com.common.common.utils;

import android.app.Application;

import com.common.common.ConfigReader;

/**
 * 渠道 id 与 SDK 版本，取自打包配置
 */
public class SdkInfo {
    private static SdkInfo instance;

    private String channelId = "";
    /**
     * Both fields stay empty until init runs.
     */
    private String version = "";

    public static synchronized SdkInfo getInstance() {
        if (instance == null) {
            instance = new SdkInfo();
        }
        return instance;
    }

    public void init(Application application) {
        // Each value is read with "" passed as the fallback, and init replaces both fields on
        // every call.
        channelId = ConfigReader.getStringConfig("CHANNEL_ID", "");
        version = ConfigReader.getStringConfig("SDK_VERSION", "");
        LogUtils.log("COM-SdkInfo", application.getPackageName() + " channel:" + channelId + " sdk:" + version);
    }

    public String getChannelId() {
        return channelId;
    }

    public String getVersion() {
        return version;
    }
}
