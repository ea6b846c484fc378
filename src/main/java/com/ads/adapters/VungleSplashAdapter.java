/*
 * Loads and shows a Vungle interstitial as a hot splash ad. startRequestAd reads the app and
 * placement ids, initialises the SDK through VungleSdkManager, and calls loadAd only when init
 * succeeds. loadAd creates the interstitial, attaches a listener that turns SDK events into splash
 * notifications, and loads it. startShowAd plays the ad on the UI thread, but only when isLoaded
 * reports it as playable.
 */
package com.ads.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.ads.adapters.AdConfigHolder;
import com.ads.adapters.AdRequestInfo;
import callbacks.SplashCallbackHolder;
import com.jh.utils.LogUtil;
import com.vungle.ads.AdConfig;
import com.vungle.ads.BaseAd;
import com.vungle.ads.InterstitialAd;
import com.vungle.ads.InterstitialAdListener;
import com.vungle.ads.VungleError;

// Hot splash shown through a Vungle interstitial
public class VungleSplashAdapter extends BaseSplashAdapter {

    public static final int ADPLAT_ID = 111;
    private static final String TAG = "------Vungle HotSplash ";

    private InterstitialAd mInterstitialAd;
    /**
     * Placement id saved by startRequestAd for loadAd, which runs later from the init callback.
     */
    private String mPid;

    public VungleSplashAdapter(ViewGroup viewGroup
            , Context context, AdConfigHolder adPlatConfig
            , AdRequestInfo adzConfig
            , SplashCallbackHolder sdkConfig) {
        super(viewGroup, context, adPlatConfig, adzConfig, sdkConfig);

    }

    private void log(String msg) {
        LogUtil.LogDByDebug(adPlatConfig.platId + TAG + msg);
    }



    @Override
    public void requestTimeOut() {
        // A timeout only logs; the pending load is not cancelled.
        log(" requestTimeOut 超时");
    }

    @Override
    public boolean startRequestAd() {
        // A missing or finishing Activity, fewer than two ids, or an empty id all return false.
        // True means only that init was started; load success or failure is reported later.
        if (null != ctx && !((Activity) ctx).isFinishing()) {
            String[] strings = adPlatConfig.adIdVals.split(",");
            if (strings.length < 2) {
                return false;
            }
            String appid = strings[0];
            mPid = strings[1];
            log("广告开始 ");
            log("appid: " + appid + " placementId:" + mPid);
            if (!TextUtils.isEmpty(appid) && !TextUtils.isEmpty(mPid)) {
                //插屏广告初始化
                VungleSdkManager.getInstance().initSDK(ctx, appid, new BaseSdkManager.InitCallback() {
                    @Override
                    public void onInitFail(Object o) {
                        // An init failure is reported as a request failure with code -999.
                        notifyRequestAdFail(-999, "init fail");
                    }

                    @Override
                    public void onInitSucceed(Object o) {
                        // 加载广告
                        loadAd();
                    }
                });
                return true;
            } else {
                log("ID 填写异常");
            }
        }
        return false;
    }

    @Override
    public boolean isLoaded() {
        // Requires both a created ad and the SDK confirming it can play.
        return null != mInterstitialAd && mInterstitialAd.canPlayAd();
    }

    @Override
    public void startShowAd() {
        log(" startShowAd");
        if (null != ctx && !((Activity) ctx).isFinishing()){
            ((Activity)ctx).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showSplashAd();
                }
            });
        }

    }

    @Override
    public void onFinishClearCache() {
        // Only logs; the interstitial reference stays until the next loadAd replaces it.
        log("onFinishClearCache");
    }

    private void loadAd() {
        // Each call builds a new interstitial with a default AdConfig, replacing any earlier one.
        mInterstitialAd = new InterstitialAd(ctx, mPid, new AdConfig());
        mInterstitialAd.setAdListener(new InterstitialAdListener() {
            @Override
            public void onAdClicked(@NonNull BaseAd baseAd) {
                log("onAdClicked ");
                notifyClickAd();
            }

            @Override
            public void onAdEnd(@NonNull BaseAd baseAd) {
                log("onAdEnd ");
                notifyCloseAd();
            }

            @Override
            public void onAdFailedToLoad(@NonNull BaseAd baseAd, @NonNull VungleError vungleError) {
                log("onAdFailedToLoad " + vungleError.getErrorMessage());
                notifyRequestAdFail(vungleError.getCode(), vungleError.getErrorMessage());
            }

            @Override
            public void onAdFailedToPlay(@NonNull BaseAd baseAd, @NonNull VungleError vungleError) {
                log("onAdFailedToPlay:" + vungleError.getErrorMessage());
                // A playback failure is reported and then also closes the splash, so the flow goes
                // on as after a normal end.
                notifyShowAdError(vungleError.getCode(), vungleError.getErrorMessage());
                notifyCloseAd();
            }

            @Override
            public void onAdImpression(@NonNull BaseAd baseAd) {
                log("onAdImpression ");
                notifyShowAd();
            }

            @Override
            public void onAdLeftApplication(@NonNull BaseAd baseAd) {

            }

            @Override
            public void onAdLoaded(@NonNull BaseAd baseAd) {
                log("onAdLoaded ");
                // The creative id falls back to an empty string when baseAd is null.
                setCreativeId(baseAd != null ? baseAd.getCreativeId() : "");
                notifyRequestAdSuccess();
            }

            @Override
            public void onAdStart(@NonNull BaseAd baseAd) {

            }
        });
        mInterstitialAd.load();
    }

    private void showSplashAd() {
        // Showing does nothing when the ad is not loaded, and no error is reported.
        if (isLoaded()) {
            log("showSplashAd ");
            mInterstitialAd.play(ctx);
        }
    }
}
