package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

import com.common.common.utils.AppLaunchTracker;

/**
 * Hosts the Unity player and shows it as the content.
 */
public class UnityActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new UnityPlayer(this));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 游戏画面已显示，上报冷启动（只报一次）
        AppLaunchTracker.reportColdLaunch();
    }
}
