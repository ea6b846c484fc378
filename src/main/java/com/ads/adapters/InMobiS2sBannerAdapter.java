/*
 * Runs an InMobi server-to-server bidding banner. preLoadBid builds a bid request carrying an SDK
 * token, and onBidResult keeps the returned payload and reports its price. receiveBidResult then
 * reports win or loss with that bid's URLs. startRequestAd builds a centered 320x50 dp banner on
 * the UI thread and loads it from the stored payload, and startShowAd moves the container into
 * rootView. The flags isNotifyShow and startShowBannerAd hold an impression that arrives before
 * showing until the container is attached.
 */
package com.ads.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;

import com.common.common.utils.ChannelUtil;
import com.common.common.utils.DensityUtil;
import com.inmobi.ads.AdMetaInfo;
import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiBanner;
import com.inmobi.ads.listeners.BannerAdEventListener;
import com.inmobi.sdk.InMobiSdk;
import com.jh.utils.LogUtil;

import java.util.HashMap;
import java.util.Map;

import com.ads.adapters.BidRequestBuilder;
import bidding.BidResult;
import callbacks.AdCallback;
import config.AdPlatConfig;
import com.ads.adapters.AdRequestInfo;

public class InMobiS2sBannerAdapter extends BannerAdapterBase {

    public static final int ADPLAT_S2S_ID = 331;
    private InMobiBanner bannerAd;
    /**
     * Bid payload set by onBidResult; startRequestAd loads the banner only when this is non-empty,
     * so a bid must arrive before a request can produce an ad.
     */
    private String mPayload;
    /**
     * Last bid received; receiveBidResult skips win/loss reporting while this is null.
     */
    private BidResult resultBidder;
    /**
     * Wrapper built on the UI thread in startRequestAd and attached by startShowAd, which does
     * nothing while this is null.
     */
    private RelativeLayout adContainer;

    /**
     * Set when an impression fires before startShowAd has run, so startShowAd can send the show
     * notification once the container is attached.
     */
    private volatile boolean isNotifyShow = false;
    // set once startShowAd has run; impressions reported earlier are deferred until then
    private volatile boolean startShowBannerAd = false;

    public InMobiS2sBannerAdapter(ViewGroup vg, Context cx, AdPlatConfig platConfig,
                                  AdRequestInfo requestInfo, AdCallback callback) {
        super(vg, cx, platConfig, requestInfo, callback);
    }

    /**
     * The same extras go to InMobiSdk.getToken in preLoadBid and to the banner's setExtras in
     * startRequestAd, so the token and the load carry matching values.
     */
    private Map<String, String> getExtras() {
        Map<String, String> extras = new HashMap<>();
        extras.put("tp", "c_adv");
        extras.put("tp-ver", ChannelUtil.valueToString(2.99));
        return extras;
    }

    private void log(String log) {
        String msg = adPlatConfig.platId+"------Inmobi S2S Banner "+log;
        LogUtil.LogDByDebug(msg);
    }

    /**
     * Keeps the whole bid because receiveBidResult later needs its win and loss URLs, then reports
     * the bid price upward.
     */
    @Override
    public void onBidResult(BidResult  resultBidder) {
        log(" onBidResult");
        this.resultBidder = resultBidder;
        mPayload = resultBidder.getPayLoad();
        notifyBidPrice(this.resultBidder.getPrice());
    }


    /**
     * Destroys the banner and drops the container, so a later startShowAd attaches nothing until
     * startRequestAd builds a new one.
     */
    @Override
    public void onFinishClearCache() {
        log("onFinishClearCache");
        if (bannerAd != null) {
            bannerAd.destroy();
        }
        if (adContainer != null) {
            adContainer = null;
        }
    }

    /**
     * bannerAd is null until startRequestAd's UI-thread work has run, so pause and resume are
     * skipped before then.
     */
    @Override
    public void onPause() {
        log("onPause");
        if (bannerAd != null) {
            bannerAd.pause();
        }
    }


    @Override
    public void onResume() {
        log("onResume");
        if (bannerAd != null) {
            bannerAd.resume();
        }
    }

    /**
     * Returns null, meaning no bid, when the Activity is gone, when adIdVals has fewer than two
     * comma-separated parts, or when the SDK is not initialized. In that last case it starts
     * initialization first, so an early call gives no bid and a later one can. Example: adIdVals
     * "acc,123" gives app id "acc" and placement "123".
     */
    @Override
    protected BidRequestBuilder preLoadBid() {
        log(" preLoadBid");
        // The cast requires ctx to be an Activity; a non-Activity context throws here.
        if (ctx == null || ((Activity) ctx).isFinishing()) {
            return null;
        }

        String[] adIdVal = adPlatConfig.adIdVals.split(",");
        if (adIdVal.length < 2) {
            return null;
        }
        String accountid = adIdVal[0];
        String plid = adIdVal[1];

        if (!InMobiSdkManager.getInstance().isInit()) {
            InMobiSdkManager.getInstance().initSDK(ctx, accountid, null);
            return null;
        }
        String token = InMobiSdk.getToken(getExtras(), "");

        // Platform id 3, instl 0 and material type 1 are fixed values; the adz tag carries this
        // config's platId, and the key and type come from adzConfig.
        return new BidRequestBuilder()
                .setAppId(accountid)
                .setPlacementId(plid)
                .setPlatId(ChannelUtil.valueToString(3))
                .setAdzTag(ChannelUtil.valueToString(adPlatConfig.platId))
                .setInstl(0)
                .setToken(token)
                .setMaterialType(1)
                .setzKey(adzConfig.adzCode)
                .setAdzType(adzConfig.adzType);

    }

    /**
     * The base class handles the outcome first; the stored bid's notification and loss URLs are
     * then reported along with the second price.
     */
    @Override
    public void receiveBidResult(boolean isWin, double secondPrice, String reycle, Map<String, Object> extr) {
        super.receiveBidResult(isWin, secondPrice, reycle, extr);
        if(resultBidder == null){
            return;
        }
        notifyDisplayWinner(isWin,resultBidder.getNurl(),resultBidder.getLurl(),secondPrice,reycle);
    }

    /**
     * Validates the config on the calling thread and returns true as soon as the UI work is
     * posted, before the banner exists. Load success or failure arrives later through the listener
     * as notifyRequestAdSuccess or notifyRequestAdFail.
     */
    @Override
    public boolean startRequestAd() {
        log("广告开始");
        if (ctx == null || ((Activity) ctx).isFinishing()) {
            return false;
        }

        String[] adIdVal = adPlatConfig.adIdVals.split(",");
        // 0: app id, 1: placement id
        if (adIdVal.length < 2) {
            return false;
        }
        final String accountid = adIdVal[0];
        final String unitid = adIdVal[1];
        log(" unitid: " + unitid);
        if (TextUtils.isEmpty(accountid) || TextUtils.isEmpty(unitid)) {
            return false;
        }
        ((Activity) ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adContainer = null;
                long placementId;
                // The second config field is parsed to the numeric placement id the banner
                // constructor takes.
                placementId = ChannelUtil.stringToLong(unitid);
                bannerAd = new InMobiBanner(ctx, placementId);
                // With auto refresh off, each load yields one creative, and this adapter decides
                // when it is shown.
                bannerAd.setEnableAutoRefresh(false);
                bannerAd.setAnimationType(InMobiBanner.AnimationType.ANIMATION_OFF);
                bannerAd.setExtras(getExtras());
                adContainer = new RelativeLayout(ctx);
                RelativeLayout.LayoutParams bannerParams = new RelativeLayout.LayoutParams(DensityUtil.dp2px(ctx, 320), DensityUtil.dp2px(ctx, 50));
                bannerParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                adContainer.addView(bannerAd, bannerParams);

                bannerAd.setListener(new BannerAdEventListener() {
                    @Override
                    public void onAdDismissed(@NonNull InMobiBanner inMobiBanner) {
                        log(" onAdDismissed ");
                        notifyCloseAd();
                    }

                    @Override
                    public void onAdDisplayed(@NonNull InMobiBanner inMobiBanner) {
                        log(" onAdDisplayed ");
                    }

                    // Only logged; the request is reported as failed only from onAdLoadFailed.
                    @Override
                    public void onAdFetchFailed(@NonNull InMobiBanner inMobiBanner, @NonNull InMobiAdRequestStatus inMobiAdRequestStatus) {
                        log(" onAdFetchFailed inMobiAdRequestStatus " + inMobiAdRequestStatus.getMessage());

                    }

                    @Override
                    public void onAdClicked(@NonNull InMobiBanner inMobiBanner, Map<Object, Object> map) {
                        log(" onAdClicked ");
                        notifyClickAd();
                    }

                    @Override
                    public void onAdFetchSuccessful(@NonNull InMobiBanner inMobiBanner, @NonNull AdMetaInfo adMetaInfo) {
                        log(" onAdFetchSuccessful ");

                    }

                    @Override
                    public void onAdImpression(@NonNull InMobiBanner inMobiBanner) {
                        log(" onAdImpression ");
                        // Before startShowAd the impression is only recorded, and startShowAd
                        // sends it once the container is in rootView.
                        if(startShowBannerAd){
                            notifyShowAd();
                        }else{
                            isNotifyShow = true;
                        }
                    }

                    @Override
                    public void onAdLoadFailed(@NonNull InMobiBanner inMobiBanner, @NonNull InMobiAdRequestStatus inMobiAdRequestStatus) {
                        log(" onAdLoadFailed code " + inMobiAdRequestStatus.getStatusCode() + " msg " + inMobiAdRequestStatus.getMessage());
                        // The failure code passed upward is the ordinal of the SDK's status-code
                        // enum.
                        notifyRequestAdFail(inMobiAdRequestStatus.getStatusCode().ordinal(),inMobiAdRequestStatus.getMessage());
                    }

                    @Override
                    public void onAdLoadSucceeded(@NonNull InMobiBanner inMobiBanner, @NonNull AdMetaInfo adMetaInfo) {
                        log(" onAdLoadSucceeded ");
                        if (adMetaInfo != null) {
                            String creativeID = adMetaInfo.getCreativeID();
                            log("creativeId:" + creativeID);
                            setCreativeId(creativeID);
                        }
                        notifyRequestAdSuccess();
                    }
                });

                log("banner load ");
                // With no bid payload nothing is loaded, so none of the load callbacks above can
                // fire for this request.
                if (bannerAd != null && !TextUtils.isEmpty(mPayload)) {
                    bannerAd.load(mPayload.getBytes());
                }
            }
        });
        return true;
    }


    @Override
    public void startShowAd() {
        log(" startShowAd ");
        // Set before the Activity check, so impressions that arrive later notify directly even if
        // attaching is skipped.
        startShowBannerAd = true;
        if (ctx == null || ((Activity) ctx).isFinishing()) {
            return;
        }
        ((Activity)ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                RelativeLayout.LayoutParams bannerParams = new RelativeLayout.LayoutParams(DensityUtil.dp2px(ctx, 320), DensityUtil.dp2px(ctx, 50));
                bannerParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                // Clears whatever rootView held before adding the banner container; if either view
                // is missing, nothing is shown and no deferred impression is sent.
                if (rootView != null && adContainer!=null) {
                    rootView.removeAllViews();
                    rootView.addView(adContainer, bannerParams);
                    if (isNotifyShow) {
                        notifyShowAd();
                    }
                }
            }
        });
    }
}
