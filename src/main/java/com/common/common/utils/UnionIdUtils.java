/*
 * Holds identifiers used by the app. Config values, such as a company name and an app key, are
 * read lazily, and a preference-backed id is cached in static fields. A union id and an OAID are
 * saved and read through SharedPreferencesUtil. Preference keys are built by XorDecoder when the
 * class loads. Preference read and write failures are logged, and reads then fall back to an empty
 * string.
 */
package com.common.common.utils;

import android.content.Context;
import android.text.TextUtils;

import com.common.common.ConfigReader;

import app.crypto.XorDecoder;

public class UnionIdUtils {
    private static UnionIdUtils instance;
    private static String companyName;
    private static String umengAppKey;
    private static String appsflyerId;

    /**
     * 联盟id
     */
    private static final String unionIdKey = XorDecoder.xorDecode(new byte[]{}, new byte[]{});

    /**
     * Key shared by saveOaid and getOaid.
     */
    private static  final String oaidKey = XorDecoder.xorDecode(new byte[]{}, new byte[]{});

    private static  final String appsflyerKey= XorDecoder.xorDecode(new byte[]{}, new byte[]{});

    private static final String unionIdPrefKey = XorDecoder.xorDecode(new byte[]{}, new byte[]{});

    private static final String companyKey = XorDecoder.xorDecode(new byte[]{}, new byte[]{});

    private static final String umengKey = XorDecoder.xorDecode(new byte[]{}, new byte[]{});

    private static final String appKeyPrefKey = XorDecoder.xorDecode(new byte[]{}, new byte[]{});

    private UnionIdUtils() {

    }

    public static UnionIdUtils getInstance() {
        if (instance == null) {
            instance = new UnionIdUtils();
        }
       return instance;
    }

    /**
     * 获取公司名
     * @return 公司名
     */
    public static String getCompanyName() {
        // Cached only once non-empty; an empty result is read from config again on each call.
        if (TextUtils.isEmpty(companyName)) {
            String configValue = ConfigReader.getStringConfig("COMPANY_NAME", "");
            // The raw COMPANY_NAME config value is passed through StringCipher.decode with an
            // XorDecoder-built key before caching.
            companyName = StringCipher.decode(XorDecoder.xorDecode(new byte[]{}, new byte[]{}), configValue);
        }
        return companyName;
    }


    /**
     * 获取友盟appkey
     * @return 友盟appkey
     */
    public String getUmengAppKey() {
        // Read from config on first use and again while the cached value is empty.
        if (TextUtils.isEmpty(umengAppKey)) {
            umengAppKey = ConfigReader.getStringConfig("UMENG_APPKEY", "");
        }
        return umengAppKey;
    }

    /**
     * 获取友盟appkey
     * @param context 上下文
     * @return 友盟appkey
     */
    public static String getAppKey(Context context) {
        // The context is ignored; the key comes from the singleton's config-backed cache.
        return getInstance().getUmengAppKey();
    }


    public static String getAppsflyerId(Context context) {
        if (TextUtils.isEmpty(appsflyerId)) {
            // An empty preference value stays uncached, so a value saved later is picked up on the
            // next call.
            appsflyerId = SharedPreferencesUtil.getInstance().getString(context, "APPSFLY_ID", "");
        }
        return appsflyerId;
    }

    /**
     * @desc 保存联盟id
     * @param context 上下文
     * @param unionId 联盟id
     * */
    public static void saveUnionId(Context context, String unionId) {
        // Exceptions from the preference write are logged and swallowed, so the caller gets no
        // failure signal.
        try {
            SharedPreferencesUtil.getInstance().setString(context, unionIdKey, unionId);
        } catch (Exception e) {
            LogUtils.e("COM-UnionIdUtils", e.getMessage());
        }
    }

    public static void saveOaid(Context context, String oaid) {
        try {
            SharedPreferencesUtil.getInstance().setString(context, oaidKey, oaid);
        } catch (Exception e) {
            LogUtils.e("COM-UnionIdUtils", e.getMessage());
        }
    }

    public static String getUnionId(Context context) {
        try {
            return SharedPreferencesUtil.getInstance().getString(context, unionIdKey, "");
        } catch (Exception e) {
            LogUtils.e("COM-UnionIdUtils", e.getMessage());
        }
        // Reached only when the read throws, giving the same empty string as the missing-key
        // default.
        return "";
    }

    public static String getOaid(Context context) {
        try {
            return SharedPreferencesUtil.getInstance().getString(context, oaidKey, "");
        } catch (Exception e) {
            LogUtils.e("COM-UnionIdUtils", e.getMessage());
        }
        return "";
    }
}
