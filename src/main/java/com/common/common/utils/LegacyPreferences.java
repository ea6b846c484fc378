package com.common.common.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The game's own preferences (the engine's player prefs), which keep the old user data.
 */
public class LegacyPreferences {
    private final SharedPreferences prefs;

    private LegacyPreferences(Context context) {
        prefs = context.getSharedPreferences(context.getPackageName() + ".v2.playerprefs", Context.MODE_PRIVATE);
    }

    public static LegacyPreferences getInstance(Context context) {
        return new LegacyPreferences(context);
    }

    public int getInt(String key, int defValue) {
        return prefs.getInt(key, defValue);
    }
}
