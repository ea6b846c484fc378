/*
 * Supplies CMStore with its preferences context and its log output.
 */
package com.common.common.store;

import android.content.Context;

public interface StoreCallback {
    Context getContext();

    void log(String tag, String message);

    boolean isDebugEnabled();
}
