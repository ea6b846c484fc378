package com.safedk.android.internal;

import android.content.Context;

/**
 * Stand-in for SafeDK's DexBridge (an ad-review SDK that is not part of this build): its hook
 * before the Application's onCreate does nothing.
 */
public class DexBridge {

    public static void appClassOnCreateBefore(Context application) {
    }
}
