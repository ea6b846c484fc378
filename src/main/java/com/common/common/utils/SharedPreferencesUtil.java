/*
 * Reads and writes typed values in the framework's preferences through a lazily created shared
 * instance.
 */
package com.common.common.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.common.common.store.CMStore;

/**
 * The framework's preferences. The forms without a Context use the store's context; the
 * "WithTag" forms write to the preferences file named by the tag. A key that holds a value of
 * another type reads as the default.
 */
public class SharedPreferencesUtil {
    private static final String PREFS_NAME = "common_prefs";
    private static SharedPreferencesUtil instance;

    public static synchronized SharedPreferencesUtil getInstance() {
        if (instance == null) {
            instance = new SharedPreferencesUtil();
        }
        return instance;
    }

    /**
     * Every call opens the named preferences file in private mode; the get and set methods do not
     * keep a reference to it.
     */
    private static SharedPreferences prefs(Context context, String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private static <T> T get(Context context, String key, T defValue, Class<T> type) {
        // Reading through getAll and checking the type means that a key holding another type gives
        // the default rather than a ClassCastException. For example, an int 5 read with getString
        // returns the default.
        Object value = prefs(context, PREFS_NAME).getAll().get(key);
        return type.isInstance(value) ? type.cast(value) : defValue;
    }

    public String getString(Context context, String key, String defValue) {
        return get(context, key, defValue, String.class);
    }

    public void setString(Context context, String key, String value) {
        prefs(context, PREFS_NAME).edit().putString(key, value).apply();
    }

    public int getInt(Context context, String key, int defValue) {
        // The int default is boxed for the type check and unboxed on return; the same applies to
        // the boolean and long forms.
        return get(context, key, defValue, Integer.class);
    }

    public void setInt(Context context, String key, int value) {
        prefs(context, PREFS_NAME).edit().putInt(key, value).apply();
    }

    public boolean getBoolean(Context context, String key, boolean defValue) {
        return get(context, key, defValue, Boolean.class);
    }

    public void setBoolean(Context context, String key, boolean value) {
        prefs(context, PREFS_NAME).edit().putBoolean(key, value).apply();
    }

    public String getString(String key, String defValue) {
        // The forms without a Context call CMStore.getContext, so CMStore.init must have run
        // first.
        return getString(CMStore.getContext(), key, defValue);
    }

    public void setString(String key, String value) {
        setString(CMStore.getContext(), key, value);
    }

    public int getInt(String key, int defValue) {
        return getInt(CMStore.getContext(), key, defValue);
    }

    public void setInt(String key, int value) {
        setInt(CMStore.getContext(), key, value);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return getBoolean(CMStore.getContext(), key, defValue);
    }

    public void setBoolean(String key, boolean value) {
        setBoolean(CMStore.getContext(), key, value);
    }

    public long getLong(String key, long defValue) {
        // Long reads come only from the common file, matching setLong.
        return get(CMStore.getContext(), key, defValue, Long.class);
    }

    public void setLong(String key, long value) {
        // Goes through the tagged form with the common file name, so getLong finds the value.
        setLongWithTag(PREFS_NAME, key, value);
    }

    public void setBooleanWithTag(String tag, String key, boolean value) {
        // Tagged writes go to a separate file named by the tag. The get methods here read only the
        // common file, so they do not see these values.
        prefs(CMStore.getContext(), tag).edit().putBoolean(key, value).apply();
    }

    public void setLongWithTag(String tag, String key, long value) {
        prefs(CMStore.getContext(), tag).edit().putLong(key, value).apply();
    }
}
