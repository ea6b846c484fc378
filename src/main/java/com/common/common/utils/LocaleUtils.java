/*
 * Finds where a language tag stands in the device's configured locale list, through a lazily
 * created shared instance.
 */
package com.common.common.utils;

import android.content.Context;

import java.util.Locale;

public class LocaleUtils {
    private static LocaleUtils instance;

    public static synchronized LocaleUtils getInstance() {
        if (instance == null) {
            instance = new LocaleUtils();
        }
        return instance;
    }

    /**
     * 语言代码在用户语言列表中的位置，不在列表中为 -1
     */
    public int resolveIndex(Context context, String localeCode) {
        // The tag is parsed into a Locale and compared with each list entry by equality, so "zh"
        // does not match an entry "zh-CN".
        return context.getResources().getConfiguration().getLocales().indexOf(Locale.forLanguageTag(localeCode));
    }
}
