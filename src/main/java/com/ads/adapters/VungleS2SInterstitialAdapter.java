/*
 * Runs a server-side bid for a Vungle interstitial, then loads and shows the winning creative.
 * preLoadBid reads the app id and placement id, collects a bidding token with a short blocking
 * wait and builds the bid request. onBidResult keeps the result and its payload, and
 * startRequestAd later loads that payload into an InterstitialAd for placementId. receiveBidResult
 * forwards the win or loss with the stored notice URLs, and the listener turns SDK events into
 * notify calls, so startRequestAd depends on preLoadBid and onBidResult running first.
 */
package com.ads.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.common.common.AppHolder;
import com.common.common.utils.ChannelUtil;
import com.jh.utils.LogUtil;
import com.vungle.ads.AdConfig;
import com.vungle.ads.BaseAd;
import com.vungle.ads.BidTokenCallback;
import com.vungle.ads.InterstitialAd;
import com.vungle.ads.InterstitialAdListener;
import com.vungle.ads.VungleAds;
import com.vungle.ads.VungleError;

import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import com.ads.adapters.BidRequestBuilder;
import bid.BidResult;
import com.ads.adapters.AdCallbackHolder;
import com.ads.adapters.AdConfigHolder;
import com.ads.adapters.AdRequestInfo;

public class VungleS2SInterstitialAdapter extends BaseSplashAdapter {

    public static final int ADPLAT_S2S_ID = 790;

    private static final String TAG = "------Vungle S2S HotSplashAdapter ";
    /**
     * Set by preLoadBid from the second id field and read by startRequestAd. It stays null until
     * preLoadBid gets that far.
     */
    private String placementId = null;
    /**
     * Bid payload from the last onBidResult, passed to load.
     */
    private String adMarkup;
    private BidResult resultBidder;
    private InterstitialAd mInterstitialAd;
    /**
     * Token written by the SDK callback. It is reset to null before each request, so an earlier
     * token is never sent again.
     */
    private String token;
    public VungleS2SInterstitialAdapter(ViewGroup viewGroup, Context context, AdConfigHolder adConfigHolder, AdRequestInfo adRequestInfo, AdCallbackHolder adCallbackHolder) {
        super(viewGroup, context, adConfigHolder, adRequestInfo, adCallbackHolder);
    }

    @Override
    protected BidRequestBuilder preLoadBid() {
        log(" preLoadBid:"+adPlatConfig.adIdVals);
        // adIdVals is read as "appId,placementId", and fewer than two fields means no bid.
        String [] adModels = adPlatConfig.adIdVals.split(",");

        if (adModels.length < 2) {
            return null;
        }

        placementId = adModels[1];

        // When the SDK is not initialized yet, init is started without a callback and this round
        // returns no bid. A later call can bid once init has finished.
        if(!VungleSdkManager.getInstance().isInit()){
            VungleSdkManager.getInstance().initSDK(ctx, adModels[0], null);
            log(" vungle s2s not init");
            return null;
        }

        token = null;
        // Blocks the caller for at most 150 ms. Both callbacks count down, so a token error ends
        // the wait early with token still null.
        CountDownLatch latch = new CountDownLatch(1);
        log("getBidToken");
        VungleAds.getBiddingToken(AppHolder.getApplication().getApplicationContext(), new BidTokenCallback() {
            @Override
            public void onBidTokenCollected(@NonNull String signal) {
                log("onBidTokenCollected "+signal);
                token = signal;
                latch.countDown();
            }

            @Override
            public void onBidTokenError(@NonNull String error) {
                log("onBidTokenError "+error);
                latch.countDown();
            }
        });

        try {
            log("latch await");
            // The await result is not checked. If the wait ends with no token, the empty check
            // below returns no bid.
            latch.await(150, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            log("latch await exception "+e.toString());
            // The interrupt flag is restored before giving up, so callers further up still see the
            // interrupt.
            Thread.currentThread().interrupt();
            return null;
        }

        if(TextUtils.isEmpty(token)){
            log("preLoadBid token null");
            return null;
        }

        return new BidRequestBuilder()
                .setAppId(adModels[0])
                .setPlacementId(placementId)
                .setPlatId(ChannelUtil.toString(7))
                .setAdzTag(ChannelUtil.toString(adPlatConfig.platId))
                .setInstl(1)
                .setToken(token)
                .setzKey(adzConfig.adzCode)
                .setAdzType(adzConfig.adzType);
    }

    @Override
    public void onBidResult(BidResult bidResult) {
        log(" onBidResult");
        this.resultBidder = bidResult;
        // The payload is kept as ad markup for startRequestAd before the price is sent on.
        adMarkup = bidResult.getPayLoad();
        notifyBidPrice(bidResult.getPrice());
    }

    @Override
    public void receiveBidResult(boolean isSuccess, double cpm, String errorMsg, Map<String, Object> extra) {
        super.receiveBidResult(isSuccess, cpm, errorMsg, extra);
        // With no stored bid result, only the base class handles the outcome and no win or loss
        // notice is sent.
        if(resultBidder == null){
            return;
        }
        notifyDisplayWinner(isSuccess, resultBidder.getNurl(), resultBidder.getLurl(), cpm, errorMsg);
    }

    @Override
    public boolean startRequestAd() {
        log("广告开始  placementId:"+placementId);

        // A new ad object is built for each request, and the listener is set before load so that
        // the load result reaches it.
        mInterstitialAd = new InterstitialAd(this.ctx, placementId, new AdConfig());
        mInterstitialAd.setAdListener(mInterstitialAdListener);
        mInterstitialAd.load(adMarkup);

        return true;
    }

    @Override
    public boolean isLoaded() {
        return mInterstitialAd != null && mInterstitialAd.canPlayAd();
    }

    @Override
    public void startShowAd() {
        log(" startShowAd");
        if(ctx != null && !((Activity)ctx).isFinishing()) {
            ((Activity) ctx).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Readiness is checked again on the UI thread just before play.
                    if (isLoaded()) {
                        mInterstitialAd.play(ctx);
                    }
                }
            });
        }
    }

    @Override
    public void onFinishClearCache() {
        log(" onFinishClearCache");
    }

    @Override
    public void requestTimeOut() {
        log(" requestTimeOut");
    }

    private void log(String msg){
        LogUtil.LogDByDebug(adPlatConfig.platId + TAG + msg);
    }

    private InterstitialAdListener mInterstitialAdListener =  new InterstitialAdListener() {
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
        public void onAdFailedToLoad(@NonNull BaseAd baseAd, @NonNull VungleError adError) {
            log("onAdFailedToLoad "+adError.getErrorMessage());
            notifyRequestAdFail(adError.getCode(), adError.getErrorMessage());
        }

        @Override
        public void onAdFailedToPlay(@NonNull BaseAd baseAd, @NonNull VungleError adError) {
            log("onAdFailedToPlay:" + adError.getErrorMessage());
            notifyShowAdError(adError.getCode(), adError.getErrorMessage());
            // A play failure reports the error and then also sends a close notification.
            notifyCloseAd();
        }

        @Override
        public void onAdImpression(@NonNull BaseAd baseAd) {
            log("onAdImpression ");
            notifyShowAd();
        }

        @Override
        public void onAdLoaded(@NonNull BaseAd baseAd) {
            log("onAdLoaded");
            // Records the creative id of the loaded ad before success is announced.
            setCreativeId(baseAd != null ? baseAd.getCreativeId() : "");
            notifyRequestAdSuccess();
        }

        @Override
        public void onAdStart(@NonNull BaseAd baseAd) {

        }

        @Override
        public void onAdLeftApplication(@NonNull BaseAd baseAd) {

        }
    };
}
