/*
 * A splash screen that opens GameAct without animation, whether initialization succeeds or fails.
 */
package com.dravinor.magic.princess.doll.avatar.dressup.games;

import com.common.common.UserApp;
import com.common.game.SplashActivity;

public class StartAct extends SplashActivity {

    @Override
    public void initSuccess() {
        UserApp.startActivityNoAnima(this, GameAct.class, true, null);
    }

    @Override
    public void initFail() {
        // After a failure, skip the launch if this activity is already closing.
        if (isFinishing())
            return;
        UserApp.startActivityNoAnima(this, GameAct.class, true, null);
    }
}
