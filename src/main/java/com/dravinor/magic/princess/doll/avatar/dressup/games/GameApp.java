/*
 * An application class whose onCreate logs the call and runs the DexBridge hook before the parent
 * GameApp's onCreate. The parent call goes through a static helper that calls a private bridge
 * method.
 */
package com.dravinor.magic.princess.doll.avatar.dressup.games;

import com.safedk.android.internal.DexBridge;
import com.safedk.android.utils.Logger;

public class GameApp extends com.common.game.unity.GameApp {
    public static void safedk_GameApp_onCreate_f97883220d1b35f5ce3ff9452ec824ca(GameApp app) {
        app.super$onCreate();
    }

    @Override
    public void onCreate() {
        Logger.d("SafeDK|SafeDK: App> Lcom/dravinor/magic/princess/doll/avatar/dressup/games/GameApp;->onCreate()V");
        DexBridge.appClassOnCreateBefore(this);
        safedk_GameApp_onCreate_f97883220d1b35f5ce3ff9452ec824ca(this);
    }

    /**
     * Static code cannot call super directly, so this instance method makes the parent onCreate
     * reachable from the helper.
     */
    private void super$onCreate() {
        super.onCreate();
    }
}
