/*
 * Keeps TradPlusAdCache objects in a static, thread-safe map shared by the whole process and keyed
 * by string. A null or empty key makes get return null and makes put and remove do nothing. put
 * also ignores a null value and replaces any entry already stored under the same key.
 */
package com.ads.adapters;

import android.text.TextUtils;

import java.util.concurrent.ConcurrentHashMap;

public class TradplusAdsCache {

    private static final ConcurrentHashMap<String, TradPlusAdCache> tpAdsConcurrentHashMap = new ConcurrentHashMap<>();

    public static TradPlusAdCache getTradplusAds(String tpAds) {
        if(TextUtils.isEmpty(tpAds)){
            return null;
        }
        return tpAdsConcurrentHashMap.get(tpAds);
    }

    public static void putTradplusAds(String tpAds, TradPlusAdCache tp) {
        if (TextUtils.isEmpty(tpAds) || tp ==null) {
            return;
        }
        tpAdsConcurrentHashMap.put(tpAds, tp);
    }

    public static void removeTradplusAds(String tpAds) {
        if(TextUtils.isEmpty(tpAds)){
            return;
        }
        tpAdsConcurrentHashMap.remove(tpAds);
    }
}
