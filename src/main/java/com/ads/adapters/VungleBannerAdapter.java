/*
 * Loads a Vungle banner for a configured placement and adds it to the root container when shown.
 * startRequestAd needs at least "appId,placementId" in config and an initialized SDK through
 * VungleSdkManager. A request made before init only starts init and fails. Load, impression, click
 * and failure events come back through bannerListener and become base-class notifications.
 * onFinishClearCache detaches and ends the banner.
 */
package com.ads.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.jh.utils.LogUtil;
import com.vungle.ads.BannerAdListener;
import com.vungle.ads.BaseAd;
import com.vungle.ads.VungleAdSize;
import com.vungle.ads.VungleBannerView;
import com.vungle.ads.VungleError;

import adconfig.AdPlatConfig;
import com.ads.adapters.AdRequestInfo;
import adlistener.AdCallback;

public class VungleBannerAdapter extends BannerAdapterBase {

    /**
     * Created per request in startRequestAd and released in onFinishClearCache.
     */
    private VungleBannerView adViewAd;
    private String placementId = null;
    public  static final int ADPLAT_ID = 111;

    public VungleBannerAdapter(ViewGroup rootContainer, Context ctx, AdPlatConfig adPlatConfig, AdRequestInfo adRequestInfo, AdCallback adapterListener) {
        super(rootContainer, ctx, adPlatConfig, adRequestInfo, adapterListener);
    }

    private void log(String msg) {
        String tag = adPlatConfig.platId + "------Vungle Banner ";
        LogUtil.LogDByDebug(tag + msg);
    }


    @Override
    public void onFinishClearCache() {
        log(" onFinishClearCache");
        log(" rootView:"+rootView);
        // The banner is removed from the container and its listener is detached, so no further
        // events reach this adapter after teardown.
        if(adViewAd != null){
            if(rootView != null){
                rootView.removeView(adViewAd);
            }
            adViewAd.finishAd();
            adViewAd.setAdListener(null);
            adViewAd = null;
        }
    }


    @Override
    public boolean startRequestAd() {
        if (ctx == null || ((Activity) ctx).isFinishing()) {
            return false;
        }
        String appId;
        String [] ids = adPlatConfig.adIdVals.split(",");
        // ids[0] is the app id and ids[1] the placement id; a value such as "abc" gives one
        // element and fails.
        if (ids.length < 2) {
            return false;
        }
        appId = ids[0];
        placementId = ids[1];
        log("广告开始" + " appId：" + appId+" placementId:"+placementId);

        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(placementId)) {
            log("ID 填写异常");
            return false;
        }
        // APP_ID 需要
        if(!VungleSdkManager.getInstance().isInit()){
            // Init uses the same first id as appId; this request still returns false, so a later
            // request must retry.
            VungleSdkManager.getInstance().initSDK(ctx,ids[0],null);
            log(" vungle not init");
            return false;
        }
        // Each request builds a new fixed BANNER-size view; the load result returns through
        // bannerListener.
        adViewAd = new VungleBannerView(ctx,placementId,VungleAdSize.BANNER);
        adViewAd.setAdListener(bannerListener);
        adViewAd.load();
        return true;
    }

    /**
     * Ad exposure call
     */
    @Override
    public void startShowAd() {
        log(" startShowAd " );
        if (ctx == null || ((Activity) ctx).isFinishing()) {
            return;
        }
        ((Activity) ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The view is added only if a request has created one.
                if(adViewAd != null){
                    addAdView(adViewAd);
                }
            }
        });
    }

    BannerAdListener bannerListener = new BannerAdListener() {
        @Override
        public void onAdClicked(BaseAd baseAd) {
            log("onAdClicked ");
            notifyClickAd();

        }

        @Override
        public void onAdEnd(BaseAd baseAd) {
            log("onAdEnd ");
        }

        @Override
        public void onAdFailedToLoad(BaseAd baseAd, VungleError vungleError) {
            log("onAdFailedToLoad " + vungleError.getErrorMessage());
            notifyRequestAdFail(vungleError.getCode(),vungleError.getErrorMessage());
        }

        // A playback failure is reported as a show error, not as a failed request.
        @Override
        public void onAdFailedToPlay(BaseAd baseAd, VungleError vungleError) {
            notifyShowAdError(vungleError.getCode(),vungleError.getErrorMessage());
        }

        @Override
        public void onAdImpression(BaseAd baseAd) {
            log("onAdImpression ");
            notifyShowAd();

        }

        @Override
        public void onAdLeftApplication(BaseAd baseAd) {
            log("onAdLeftApplication ");
        }

        @Override
        public void onAdLoaded(BaseAd baseAd) {
            log("onAdLoaded ");
            // The creative id is recorded before success is reported, using an empty string when
            // no ad object is given.
            setCreativeId(baseAd != null ? baseAd.getCreativeId() : "");
            notifyRequestAdSuccess();
        }

        @Override
        public void onAdStart(BaseAd baseAd) {
            log("onAdStart ");
        }
    };

}
