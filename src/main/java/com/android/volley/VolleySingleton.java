package com.android.volley;

/**
 * The maker's network library entry: the signing data of its requests and the interceptor that
 * watches them. Its request queue and clients of the maker's servers are not part of this build.
 */
public class VolleySingleton {
    private static String appId;
    private static String appKey;
    private static String publicKey;
    private static RequestIntercepter intercepter;

    public static void initEncryptionData(String id, String key, String pubKey) {
        appId = id;
        appKey = key;
        publicKey = pubKey;
    }

    public static void registerIntercepter(RequestIntercepter requestIntercepter) {
        intercepter = requestIntercepter;
    }
}
