/*
 * Keeps a process-wide map from string keys to millisecond timestamps so that elapsed times can be
 * measured across calls. Callers mark a key with markStart or markAt, then read getElapsed or
 * getDifference, or call finish to report the elapsed time through EventReporter and drop the key.
 */
package com.common.common.utils;

import android.text.TextUtils;

import app.crypto.XorDecoder;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import reporting.EventReporter;

public class DurationTracker {

    private static DurationTracker instance;

    /**
     * Created by initMap; calling initMap again replaces the map and discards every mark.
     */
    ConcurrentHashMap<String, Long> timestamps;

    private DurationTracker() {
    }

    public static synchronized DurationTracker getInstance() {
        if (instance == null) {
            instance = new DurationTracker();
            // initMap runs before the instance is returned, so callers of getInstance never see a
            // null map.
            instance.initMap();
        }
        return instance;
    }

    public Long getElapsed(String key) {
        if (timestamps.containsKey(key)) {
            Long timestamp = timestamps.get(key);
            long elapsed = System.currentTimeMillis() - timestamp;
            // A clock that has not moved or has gone backwards gives null, the same as an unknown
            // key; marked at 1000 and read at 1250 gives 250.
            if (elapsed > 0) {
                return elapsed;
            }
        }
        return null;
    }

    public void markStart(String key) {
        if (!TextUtils.isEmpty(key)) {
            timestamps.put(key, System.currentTimeMillis());
        }
    }

    public void markAt(String key, long timestamp) {
        if (!TextUtils.isEmpty(key)) {
            timestamps.put(key, timestamp);
        }
    }

    public Long getDifference(String keyA, String keyB) {
        if (timestamps.containsKey(keyA) && timestamps.containsKey(keyB)) {
            Long tsA = timestamps.get(keyA);
            Long tsB = timestamps.get(keyB);
            // The order of the keys does not matter: tsA 500 and tsB 200 give -300, which the
            // check below turns into 300.
            long difference = tsB - tsA;
            // 防止负值情况
            if (difference <= 0) {
                difference = -difference;
            }
            return difference;
        }
        return null;
    }

    public void initMap() {
        timestamps = new ConcurrentHashMap<>();
    }

    public void finish(String key) {
        if (!TextUtils.isEmpty(key) && timestamps.containsKey(key)) {
            Long elapsed = getElapsed(key);
            if (elapsed != null && elapsed > 0) {
                HashMap<String, Object> params = new HashMap<>();
                params.put("name", key);
                params.put("_duration_ms", elapsed);
                // 事件埋点上报 耗时
                EventReporter.report(XorDecoder.xorDecode(new byte[]{}, new byte[]{}), params);
            }
            // The key is removed even when nothing was reported, so each finish ends that
            // measurement.
            timestamps.remove(key);
        }
    }
}
