package com.common.common.store;

import android.content.Context;

/**
 * The framework's local store: the context whose preferences hold the framework's data.
 */
public class CMStore {
    private static StoreCallback callback;

    public static void init(Context context, StoreCallback storeCallback) {
        callback = storeCallback;
        callback.log("COM-CMStore", "init: " + context.getPackageName());
    }

    public static Context getContext() {
        return callback.getContext();
    }
}
