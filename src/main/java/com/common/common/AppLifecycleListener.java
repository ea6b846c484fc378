/*
 * Callback contract for the app moving between foreground and background.
 */
package com.common.common;

public interface AppLifecycleListener {
    void onAppEnterForeground();
    void onAppEnterBackground();
}
