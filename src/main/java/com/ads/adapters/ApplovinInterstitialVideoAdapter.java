/*
 * Loads and shows an AppLovin ad for one zone as a rewarded-video style interstitial.
 * startRequestAd takes the zone id from the first comma-separated config value and initializes the
 * SDK through ApplovinSdkManager. On success, loadAd registers show callbacks for that zone and
 * asks the ad service for the next ad. The stored ad and the loaded flag gate startShowAd and
 * isLoaded. canReportVideoComplete, set once the ad is displayed, decides whether closing the ad
 * also reports completion and reward.
 */
package com.ads.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.jh.utils.LogUtil;

import com.ads.adapters.AdRequestInfo;
import com.ads.adapters.PlatformConfig;
import com.ads.adapters.AdStatusListener;

public class ApplovinInterstitialVideoAdapter extends BaseInterstitialAdapter {

    public final static int ADPLAT_ID = 243;
    public static final String TAG = "------Applovin Inters To Video ";
    private boolean loaded;
    private AppLovinAd interstitialAd;
    /**
     * Set false before each show attempt and true when the SDK reports the ad displayed; adHidden
     * reports completion and reward only while it is true.
     */
    private volatile boolean canReportVideoComplete = false;

    /**
     * Guards the load listener so that only the first of adReceived or failedToReceiveAd is acted
     * on; loadAd clears it before each request.
     */
    private boolean mIsCallBack = false;

    public ApplovinInterstitialVideoAdapter(Context ctx, PlatformConfig platformConfig, AdRequestInfo adRequestInfo, AdStatusListener listener) {
        super(ctx, platformConfig, adRequestInfo, listener);
    }

    @Override
    public boolean startRequestAd() {
        // Cleared first so that isLoaded reports false while a new request is in flight.
        loaded = false;
        String[] ids = adPlatConfig.adIdVals.split(",");
        // split drops trailing empty strings, so a value made only of commas, such as ",,", yields
        // a zero-length array and is rejected here.
        if (ids.length < 1) {
            //广告数据异常
            return false;
        }
        String pid = ids[0];
        log("广告开始" + " pid : " + pid);

        // A value starting with a comma, such as ",123", gives an empty first id and stops the
        // request.
        if (TextUtils.isEmpty(pid)) {
            return false;
        }
        // When the manager answers false, the request is refused before any SDK init is attempted.
        if (!ApplovinSdkManager.getInstance().InitAtRequest()) {
            return false;
        }
        // The method returns true at once; the real outcome arrives later through
        // notifyRequestAdSuccess or notifyRequestAdFail from the callbacks.
        ApplovinSdkManager.getInstance().initSDK(ctx, "", new SdkInitializer.InitCallback2() {
            @Override
            public void onInitSucceed(Object o) {
                // ctx is cast to Activity, so an Activity context is expected; if the Activity is
                // finishing, the load is skipped and no fail is reported.
                if (ctx != null && !((Activity) ctx).isFinishing()) {
                    log("onInitSucceed");
                    loadAd(pid);
                }
            }

            @Override
            public void onInitFail(Object o) {
                notifyRequestAdFail(-999, "init fail");
            }
        });
        return true;
    }

    private void loadAd(String zoneId) {
        log("loadAd");
        mIsCallBack = false;
        // 注册广告播放监听
        ApplovinSdkManager.getInstance().addShowListener(zoneId, new ApplovinSdkManager.ShowListener() {
            @Override
            public void adDisplayed(AppLovinAd appLovinAd) {
                canReportVideoComplete = true;
                log("adDisplayed:" + appLovinAd.getZoneId());
                notifyVideoStarted();
            }

            @Override
            public void adHidden(AppLovinAd appLovinAd) {
                log("adHidden:" + appLovinAd.getZoneId());
                // Completion and reward, with an empty reward argument, are reported only if
                // adDisplayed fired for this show; the close is reported either way.
                if (canReportVideoComplete) {
                    //  算看完，发放广告事件
                    notifyVideoCompleted();
                    notifyVideoRewarded("");
                }

                notifyCloseVideoAd();
            }

            @Override
            public void adClicked(AppLovinAd appLovinAd) {
                log("adClicked:" + appLovinAd.getZoneId());
                notifyClickAd();
            }
        });

        ApplovinSdkManager.getInstance().getApplovinSdk(ctx).getAdService().loadNextAdForZoneId(zoneId, new AppLovinAdLoadListener() {
            @Override
            public void adReceived(AppLovinAd appLovinAd) {
                // A second load callback for the same request is ignored.
                if (mIsCallBack) {
                    return;
                }
                mIsCallBack = true;
                loaded = true;
                log("加载成功:" + appLovinAd.getZoneId());
                interstitialAd = appLovinAd;
                log("interstitialAd : " + interstitialAd);
                notifyRequestAdSuccess();
            }

            @Override
            public void failedToReceiveAd(int i) {
                if (mIsCallBack) {
                    return;
                }
                mIsCallBack = true;
                log("加载失败");
                notifyRequestAdFail(i,"");
            }
        });
    }

    @Override
    public void startShowAd() {
        log("startShowAd");
        if (ctx == null || ((Activity) ctx).isFinishing()) {
            return;
        }
        ((Activity) ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                canReportVideoComplete = false;
                if (interstitialAd != null && loaded) {
                    log("startShowAd interstitialAd : " + interstitialAd);
                    ApplovinSdkManager.getInstance().getDialog(ctx).showAndRender(interstitialAd);
                    mIsCallBack =false;
                }
            }
        });

    }

    @Override
    public boolean isLoaded() {
        return interstitialAd != null && loaded;
    }

    @Override
    public void onFinishClearCache() {
        log("onFinishClearCache");
        // Dropping the ad and the flag makes isLoaded false until the next successful load.
        if (interstitialAd != null) {
            interstitialAd = null;
        }
        loaded = false;
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void requestTimeOut() {
        log(" requestTimeOut");
        finish();
    }

    private void log(String msg) {
        LogUtil.LogDByDebug(adPlatConfig.platId + TAG + msg);
    }

}
