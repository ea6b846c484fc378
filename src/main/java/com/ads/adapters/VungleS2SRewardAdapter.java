/*
 * Adapts a Vungle rewarded ad to the server-to-server bidding flow of BaseInterstitialAdapter.
 * preLoadBid reads the app and placement ids from adIdVals and starts the SDK if it is not ready.
 * It then waits briefly for a bidding token and builds a bid request from it. onBidResult stores
 * the winning payload and price, and startRequestAd later loads that payload into a RewardedAd for
 * the stored placement. Because of this, calls must run in the order preLoadBid, onBidResult,
 * startRequestAd. Vungle listener events are mapped onto the base class notify methods, and
 * receiveBidResult reports win or loss URLs from the stored bid.
 */
package com.ads.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.common.common.UserAppHelper;
import com.common.common.utils.ChannelUtil;
import com.jh.utils.LogUtil;
import com.vungle.ads.AdConfig;
import com.vungle.ads.BaseAd;
import com.vungle.ads.BidTokenCallback;
import com.vungle.ads.RewardedAd;
import com.vungle.ads.RewardedAdListener;
import com.vungle.ads.VungleAds;
import com.vungle.ads.VungleError;

import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class VungleS2SRewardAdapter extends BaseInterstitialAdapter {

    public static final int ADPLAT_S2S_ID = 790;

    /**
     * Kept so receiveBidResult can report this bid's win and loss URLs.
     */
    private BidModels.BidResult resultBidder;


    private String placementId = null;
    private String token;
    private String adMarkup;
    private RewardedAd mRewardedAd;

    public VungleS2SRewardAdapter(Context context, AdapterModels.PlatformConfig adPlatConfig, AdapterModels.AdRequestInfo adzConfig, AdapterCallbacks.AdStatusListener adListener) {
        super(context, adPlatConfig, adzConfig, adListener);
    }

    private void log(String msg) {
        LogUtil.LogDByDebug(adPlatConfig.platId + "------Vungle S2S Video " + msg);
    }


    @Override
    public boolean isLoaded() {
        // An ad object alone is not enough; the SDK must also say it can currently play.
        return mRewardedAd != null && mRewardedAd.canPlayAd();
    }

    @Override
    public void onBidResult(BidModels.BidResult bidResult) {
        log(" onBidResult");
        this.resultBidder = bidResult;
        // This payload is the ad markup that startRequestAd passes to load.
        this.adMarkup = bidResult.getPayLoad();
        notifyBidPrice(bidResult.getPrice());
    }

    @Override
    public void onFinishClearCache() {
        log("onFinishClearCache");
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    @Override
    protected BidModels.BidRequestBuilder preLoadBid() {
        log(" preLoadBid");
        // adIdVals holds "appId,placementId"
        String[] vungleids = adPlatConfig.adIdVals.split(",");
        // A value such as "abc" splits into one entry, leaving no placement id, so no bid is
        // requested.
        if (vungleids.length < 2) {
            return null;
        }
        placementId = vungleids[1];

        // When the SDK is not ready, this call only starts initialization and skips bidding; a
        // later preLoadBid can bid once init completes.
        if (!VungleSdkManager.getInstance().isInit()) {
            VungleSdkManager.getInstance().initSDK(ctx, vungleids[0], null);
            log(" vungle s2s not init");
            return null;
        }

        // Cleared first so a token left over from an earlier call cannot pass the empty check
        // below.
        token = null;
        CountDownLatch latch = new CountDownLatch(1);
        log("getBidToken");
        VungleAds.getBiddingToken(UserAppHelper.getApplication().getApplicationContext(), new BidTokenCallback() {
            @Override
            public void onBidTokenCollected(@NonNull String bidTokenSASDK) {
                log("onBidTokenCollected " + bidTokenSASDK);
                token = bidTokenSASDK;
                latch.countDown();
            }

            @Override
            public void onBidTokenError(@NonNull String errorSADSK) {
                log("onBidTokenError " + errorSADSK);

                latch.countDown();
            }
        });
        try {
            log("latch await");
            // Blocks the calling thread for at most 150 ms; a token that arrives later is assigned
            // but is no longer used by this call.
            latch.await(150, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            log("latch await exception " + e.toString());
            Thread.currentThread().interrupt();
            return null;
        }

        // Empty when the SDK reported an error or the wait ended before the token arrived.
        if (TextUtils.isEmpty(token)) {
            log("preLoadBid token null");

            return null;
        }

        BidModels.BidRequestBuilder builder = new BidModels.BidRequestBuilder()
                .setAppId(vungleids[0])
                .setPlacementId(placementId)
                .setPlatId(ChannelUtil.intToString(7))
                .setAdzTag(ChannelUtil.intToString(adPlatConfig.platId))
                .setInstl(0)
                .setToken(token)
                .setzKey(adzConfig.adzCode)
                .setAdzType(adzConfig.adzType);
        // Floor pricing is enabled unless the parameter is exactly "0"; a missing key gives null,
        // which is not equal to "0", so the floor is still sent.
        boolean condition = !TextUtils.equals(adzConfig.customParams.get("s2s_return_floor_price"), "0");
        if (condition) {
            builder.setS2s_return_floor_price(condition);
            builder.setBidFloor(getConfigAdPrice());
            builder.setBidFloorCur("USD");
        }

        return builder;
    }

    @Override
    public void receiveBidResult(boolean isWinner, double winBidPrice, String reason, Map<String, Object> reasonParams) {
        super.receiveBidResult(isWinner, winBidPrice, reason, reasonParams);
        // Without a stored bid result there are no URLs to report, so only the base class handling
        // runs.
        if (resultBidder == null) return;
        notifyDisplayWinner(isWinner, resultBidder.getNurl(), resultBidder.getLurl(), winBidPrice, reason);

    }


    @Override
    public void requestTimeOut() {
        log("requestTimeOut ");
    }

    @Override
    public boolean startRequestAd() {
        log(" 广告开始");
        AdConfig config=new AdConfig();

        // Uses placementId from preLoadBid and adMarkup from onBidResult; if either step did not
        // run, these values are null.
        mRewardedAd=new RewardedAd(ctx,placementId,config);
        mRewardedAd.setAdListener(mRewardedAdListener);
        mRewardedAd.load(adMarkup);

        return true;
    }

    @Override
    public void startShowAd() {
        log(" startShowAd");
        // ctx is cast to Activity, so this adapter must be created with an Activity context to
        // show ads.
        if (ctx == null || ((Activity) ctx).isFinishing()) {
            return;
        }
        ((Activity) ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Readiness is checked again on the UI thread because the ad may have expired
                // between the post and the run.
                if (isLoaded()) {
                    mRewardedAd.play(ctx);
                }
            }
        });
    }

    private RewardedAdListener mRewardedAdListener = new RewardedAdListener() {
        @Override
        public void onAdClicked(@NonNull BaseAd baseAd) {
            log("onAdClicked ");
            notifyClickAd();
        }

        @Override
        public void onAdEnd(@NonNull BaseAd baseAd) {
            log("onAdEnd ");
            notifyCloseVideoAd();
        }

        @Override
        public void onAdFailedToLoad(@NonNull BaseAd baseAd, @NonNull VungleError vungleError) {
            log("onAdFailedToLoad " + vungleError.getErrorMessage());
            notifyRequestAdFail(vungleError.getCode(), vungleError.getErrorMessage());
        }

        @Override
        public void onAdFailedToPlay(@NonNull BaseAd baseAd, @NonNull VungleError vungleError) {
            log("onAdFailedToPlay ");
            // A play failure is reported as a show error and then as a close, so the caller's flow
            // moves past the failed ad.
            notifyShowAdError(vungleError.getCode(), vungleError.getErrorMessage());
            notifyCloseVideoAd();
        }

        @Override
        public void onAdImpression(@NonNull BaseAd baseAd) {
            log("onAdImpression ");
            notifyVideoStarted();
        }

        @Override
        public void onAdLeftApplication(@NonNull BaseAd baseAd) {

        }

        @Override
        public void onAdLoaded(@NonNull BaseAd baseAd) {
            log("onAdLoaded ");
            // An empty creative id is recorded when no ad object is given.
            setCreativeId(baseAd != null ? baseAd.getCreativeId() : "");
            notifyRequestAdSuccess();
        }

        @Override
        public void onAdRewarded(@NonNull BaseAd baseAd) {
            log("onAdRewarded ");
            // Completion is reported before the reward, so listeners see the video finish first.
            notifyVideoCompleted();
            notifyVideoRewarded("");
        }

        @Override
        public void onAdStart(@NonNull BaseAd baseAd) {

        }
    };


}
