/*
 * Lazily caches the device identifier from DevicesUtils behind a double-checked-locking singleton;
 * the id is fetched on first request and fetched again whenever the cached value is still empty.
 */
package com.common.common.utils;

import android.text.TextUtils;

/**
 * deviceID本地缓存
 */
public class DeviceIdCache {

    /**
     * Volatile so that double-checked locking lets other threads see a fully built instance.
     */
    private volatile static DeviceIdCache instance;

    private String cachedId;

    public static DeviceIdCache getInstance() {
        if (instance == null) {
            synchronized (DeviceIdCache.class) {
                if (instance == null) {
                    instance = new DeviceIdCache();
                }
            }
        }
        return instance;
    }

    private DeviceIdCache() {

    }

    public String getCachedId() {
        if (TextUtils.isEmpty(cachedId)) {
            cachedId = DevicesUtils.getDeviceIdentifier(false);
        }
        return cachedId;
    }

}
