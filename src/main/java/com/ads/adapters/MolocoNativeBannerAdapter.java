/*
 * Bids for a Moloco native ad through a server-to-server auction and shows it as a banner.
 * preLoadBid fetches a bid token, or starts SDK init, and builds the bid request. onBidResult
 * stores the returned payload, which startRequestAd hands to the created NativeAd for loading. A
 * successful load renders the assets into a NativeAdView on the UI thread, and the view is cached
 * until startShowAd attaches it and triggers the impression. Win notices are deferred:
 * receiveBidResult records a win, and notifyBidWinBeforeShow sends it just before the impression,
 * at most once per bid result.
 */
package com.ads.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import adaptermodels.AdPlatConfig;
import com.ads.adapters.AdRequestInfo;
import com.ads.adapters.BidRequestBuilder;
import bidmodels.BidResult;
import com.ads.adapters.AdCallbackHolder;
import com.common.common.utils.ChannelUtil;
import com.common.common.utils.DensityUtil;
import com.jh.utils.LogUtil;
import com.jh.view.NativeAdView;
import com.moloco.sdk.publisher.AdLoad;
import com.moloco.sdk.publisher.MediationInfo;
import com.moloco.sdk.publisher.Moloco;
import com.moloco.sdk.publisher.MolocoAd;
import com.moloco.sdk.publisher.MolocoAdError;
import com.moloco.sdk.publisher.MolocoBidTokenListener;
import com.moloco.sdk.publisher.NativeAd;

import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;
import network.UrlRequester;
import threading.ThreadPool;

public class MolocoNativeBannerAdapter extends BannerAdapterBase {
    public static final int ADPLAT_S2S_ID = 416;

    private NativeAd nativeAd;
    /**
     * Latest bid result; receiveBidResult and the impression callback read its nurl, lurl and burl
     * from here.
     */
    private BidResult resultBidder;
    private String token;
    /**
     * Payload from the bid result; startRequestAd refuses to load while it is empty, so
     * onBidResult must run first.
     */
    private String mPayload;
    /**
     * Created in preLoadBid and reused by startRequestAd when creating the native ad, so
     * preLoadBid must run before a request.
     */
    private MediationInfo mediationInfo;

    /**
     * Set only when rendering succeeds; startShowAd does nothing while it is null.
     */
    private NativeAdView cacheNativeBannerView;

    /**
     * Win notice held between receiveBidResult and the show. hasPendingWinNotice marks it as
     * valid, winNoticeSent stops a second send for the same bid result, and onBidResult clears all
     * four.
     */
    private String pendingWinNurl;
    private double pendingWinWinnerPrice;
    private boolean hasPendingWinNotice;
    private boolean winNoticeSent;

    public MolocoNativeBannerAdapter(ViewGroup viewGroup,
                                     Context context,
                                     AdPlatConfig platConfig,
                                     AdRequestInfo requestInfo,
                                     AdCallbackHolder callbackHolder) {
        super(viewGroup, context, platConfig, requestInfo, callbackHolder);
    }

    private void log(String msg) {
        LogUtil.LogDByDebug(adPlatConfig.platId + "------Moloco S2S NativeBanner " + msg);
    }

    @Override
    public boolean startRequestAd() {
        log(" 广告开始");
        // adIdVals holds "appId,placementId"; entries past the second are ignored, and an empty
        // string splits into one element, which fails the length check.
        String[] strings = adPlatConfig.adIdVals.split(",");
        if (strings.length < 2) {
            log("参数配置错误 ");
            return false;
        }
        String appId = strings[0];
        String placementId = strings[1];

        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(placementId)) {
            return false;
        }

        // The cast assumes the context is an Activity; a finishing Activity gets no request.
        if (null == ctx || ((Activity) ctx).isFinishing()) {
            return false;
        }

        // Without a payload from onBidResult there is nothing for load to use, so the request
        // fails up front and returns false.
        if (TextUtils.isEmpty(mPayload)) {
            return false;
        }

        // Creation reports through the lambda, so true is returned before the load outcome is
        // known; that outcome arrives later through adLoadListener.
        Moloco.createNativeAd(mediationInfo,
                placementId,
                null,
                (nativeAd, createNativeAdError) -> {
                    if (nativeAd == null) {
                        log("createNativeAd null");
                        notifyRequestAdFail(-999, "createNativeAd null");
                    } else {
                        this.nativeAd = nativeAd;
                        // The interaction listener is attached before load so that impression and
                        // click callbacks reach the notifications.
                        this.nativeAd.setInteractionListener(interactionListener);
                        this.nativeAd.load(mPayload, adLoadListener);
                    }

                    // The callback is a Kotlin function type, so it has to return Unit.
                    return Unit.INSTANCE;
                }
        );
        return true;
    }

    @Override
    public void onFinishClearCache() {
        // Drops the listener references and destroys the native ad; the cached view is only
        // dereferenced here, not removed from its parent.
        log("onFinishClearCache");
        if (null != interactionListener) {
            this.interactionListener = null;
        }
        if (null != adLoadListener) {
            this.adLoadListener = null;
        }
        if (null != nativeAd) {
            nativeAd.destroy();
            this.nativeAd = null;
        }
        if (null != cacheNativeBannerView) {
            this.cacheNativeBannerView = null;
        }
    }

    @Override
    public void startShowAd() {
        log(" startShowAd ");
        if (null != ctx && !((Activity) ctx).isFinishing()) {
            ((Activity) ctx).runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    if (null != cacheNativeBannerView) {
                        RelativeLayout.LayoutParams newParams = new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.MATCH_PARENT,
                                RelativeLayout.LayoutParams.WRAP_CONTENT);
                        // Full width, content height, centred in the banner container.
                        newParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

                        addAdView(cacheNativeBannerView, newParams);
                        if (null != nativeAd) {
                            // The win notice goes out before handleImpression, so it precedes the
                            // impression reporting for this show.
                            notifyBidWinBeforeShow();
                            nativeAd.handleImpression();
                        }
                    }

                }
            });
        }
    }

    @Override
    protected BidRequestBuilder preLoadBid() {
        log(" preLoadBid");
        String[] strings = adPlatConfig.adIdVals.split(",");
        if (strings.length < 2) {
            log("参数配置错误 ");
            return null;
        }
        String appId = strings[0];
        String placementId = strings[1];

        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(placementId)) {
            return null;
        }

        // A fresh MediationInfo is made each round; when the SDK is not yet initialised, it is
        // handed to the manager along with the init call instead.
        mediationInfo = new MediationInfo("Adv");

        if (MolocoSdkManager.getInstance().isInit()) {
            // 获取token
            token = null;
            // Blocks the calling thread until the token arrives or the wait ends. The wait comes
            // from the custom param moloco_token_wait_time in milliseconds, and ChannelUtil.toInt
            // defaults it to 150.
            final CountDownLatch tokenLatch = new CountDownLatch(1);
            log("Moloco getBidToken");
            Moloco.getBidToken(
                    mediationInfo,
                    ctx,
                    new MolocoBidTokenListener() {
                        @Override
                        public void onBidTokenResult(@NonNull String bidToken, @Nullable MolocoAdError.ErrorType error) {
                            // An error leaves token null, so the empty check below drops this bid
                            // round.
                            if (error != null) {
                                log("onBidTokenResult errorCode " + error.getErrorCode() + " msg " + error.getDescription());
                            } else {
                                token = bidToken;
                            }
                            if (null != tokenLatch) {
                                tokenLatch.countDown();
                            }
                        }
                    });

            try {
                log("latch await");
                tokenLatch.await(
                        ChannelUtil.toInt(adzConfig.customParams.get("moloco_token_wait_time"), 150),
                        TimeUnit.MILLISECONDS
                );
            } catch (InterruptedException e) {
                log("latch await exception " + e.toString());
                // Restores the interrupt flag so callers further up still see the interruption.
                Thread.currentThread().interrupt();
                return null;
            }

            // token is cleared before each request, so an earlier round's token is not reused.
            if (TextUtils.isEmpty(token)) {
                return null;
            }

            // 168 is sent as the platform id and this adapter's own platId as the zone tag;
            // setInstl(0) and material type 2 are fixed for this banner.
            BidRequestBuilder builder = new BidRequestBuilder()
                    .setAppId(appId)
                    .setPlacementId(placementId)
                    .setIdVal(adPlatConfig.adIdVals)
                    .setPlatId(ChannelUtil.intToString(168))
                    .setAdzTag(ChannelUtil.intToString(adPlatConfig.platId))
                    .setInstl(0)
                    .setMaterialType(2)
                    .setToken(token)
                    .setzKey(adzConfig.adzCode)
                    .setAdzType(adzConfig.adzType);
            return builder;
        } else {
            // Without an initialised SDK no token can be fetched, so this round only starts init
            // and returns null; a later preLoadBid can bid once isInit is true.
            MolocoSdkManager.getInstance().setMediationInfo(mediationInfo);
            MolocoSdkManager.getInstance().initSDK(ctx, appId, null);
        }

        return null;
    }

    @Override
    public void onBidResult(BidResult resultBidder) {
        log(" onBidResult");
        // A new bid result resets the deferred win state, so a notice from the previous round can
        // neither be sent nor block this one.
        pendingWinNurl = null;
        pendingWinWinnerPrice = 0;
        hasPendingWinNotice = false;
        winNoticeSent = false;
        this.resultBidder = resultBidder;
        this.mPayload = resultBidder.getPayLoad();
        notifyBidPrice(this.resultBidder.getPrice());
        log(" onBidResult mPayload " + this.mPayload);

    }

    @Override
    public void receiveBidResult(boolean isWin, double winnerPrice, String loseReason, Map<String, Object> extendInfo) {
        log(" receiveBidResult " + isWin + " price " + winnerPrice);
        super.receiveBidResult(isWin, winnerPrice, loseReason, extendInfo);

        // With no bid result there are no URLs to report, though the base class has already been
        // told the outcome.
        if (null == resultBidder) {
            return;
        }
        String nurl = resultBidder.getNurl();
        String lurl = resultBidder.getLurl();
        // The macro is filled with winnerPrice times 1000, so 0.5 becomes 500 before
        // ChannelUtil.doubleToString formats it.
        if (!TextUtils.isEmpty(nurl) && nurl.contains("${AUCTION_MINIMUM_BID_TO_WIN}")) {
            nurl = nurl.replace("${AUCTION_MINIMUM_BID_TO_WIN}", ChannelUtil.doubleToString(winnerPrice * 1000, ""));
        }
        // A loss is reported at once with both URLs and discards any pending win.
        if (!isWin) {
            pendingWinNurl = null;
            pendingWinWinnerPrice = 0;
            hasPendingWinNotice = false;
            notifyDisplayWinner(false, nurl, lurl, winnerPrice, loseReason);
            return;
        }

        // A win is only recorded, not reported. The first win per bid result is kept, and
        // notifyBidWinBeforeShow sends it at show time.
        if (!winNoticeSent && !hasPendingWinNotice) {
            pendingWinNurl = nurl;
            pendingWinWinnerPrice = winnerPrice;
            hasPendingWinNotice = true;
        }
    }

    NativeAd.InteractionListener interactionListener = new NativeAd.InteractionListener() {
        @Override
        public void onGeneralClickHandled() {
            log("onGeneralClickHandled");
            notifyClickAd();
        }

        @Override
        public void onImpressionHandled() {
            log("onImpressionHandled");
            notifyShowAd();
            // The billing URL request runs on the thread pool, not on the callback thread. Inside
            // the task the URL is read again from the current resultBidder and rechecked for
            // emptiness.
            if (null != resultBidder && !TextUtils.isEmpty(resultBidder.getBurl())) {
                ThreadPool.runOnThreadPool(new Runnable() {
                    @Override
                    public void run() {
                        String burl = resultBidder.getBurl();
                        if (!TextUtils.isEmpty(burl)) {
                            UrlRequester.request(burl, 1000);
                        }
                    }
                });
            }
        }


    };

    AdLoad.Listener adLoadListener = new AdLoad.Listener() {
        @Override
        public void onAdLoadFailed(@NonNull MolocoAdError molocoAdError) {
            log("onLoadFailed: " + molocoAdError.getErrorType().getErrorCode() + " " + molocoAdError.getDescription());
            notifyRequestAdFail(molocoAdError.getErrorType().getErrorCode(), molocoAdError.getDescription());
        }

        @Override
        public void onAdLoadSuccess(@NonNull MolocoAd molocoAd) {
            log("onLoadSuccessed");
            // nativeAd is null here if onFinishClearCache has run; that case is reported as a
            // failed request.
            if (nativeAd == null) {
                log("nativeAd null");
                notifyRequestAdFail(-999, "nativeAd null");
                return;
            }
            final NativeAd.Assets assets = nativeAd.getAssets();
            if (assets == null) {
                log("assets null");
                notifyRequestAdFail(-999, "assets null");
                return;
            }
            ((Activity) ctx).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    renderBannerView(assets);
                }
            });
        }
    };

    private void renderBannerView(final NativeAd.Assets assets) {
        log("getTitle " + assets.getTitle());
        log("getDescription " + assets.getDescription());
        log("getMediaView " + assets.getMediaView());
        log("getIconUri " + assets.getIconUri());
        log("getCallToActionText " + assets.getCallToActionText());
        log("getMainImageUri " + assets.getMainImageUri());
        if (assets.getMainImageUri() != null) {
            log("getMainImageUri String " + assets.getMainImageUri().toString());
        }
        log("getSponsorText " + assets.getSponsorText());
        log("getRating " + assets.getRating());


        NativeAdView.Builder builder = new NativeAdView.Builder();
        RelativeLayout relativeLayout = new RelativeLayout(ctx);

        NativeAdView nativeAdView = null;
        // A media view takes priority and uses render type 1 with a 100 by 56 dp media area.
        // Otherwise the main image URL is used with render type 0, and with neither the request
        // fails with an empty message.
        if (assets.getMediaView() != null) {
            builder.setRenderType(1)
                    .setNativeAdLayout(relativeLayout)
                    .setMediaView(assets.getMediaView())
                    .setTitle(assets.getTitle())
                    .setDesc(assets.getDescription())
                    .setCtaText(assets.getCallToActionText())
                    .setMediaLayoutType(1)
                    .setMediaH(DensityUtil.dip2px(ctx, 56))
                    .setMediaW(DensityUtil.dip2px(ctx, 100));
            nativeAdView = builder.build(ctx);
        } else {
            if (assets.getMainImageUri() != null) {
                builder.setRenderType(0)
                        .setNativeAdLayout(relativeLayout)
                        .setMediaUrl(assets.getMainImageUri().toString())
                        .setTitle(assets.getTitle())
                        .setDesc(assets.getDescription())
                        .setCtaText(assets.getCallToActionText());
                nativeAdView = builder.build(ctx);
            } else {
                notifyRequestAdFail(-999, "");
                return;
            }
        }

        // 进行渲染
        nativeAdView.render(new NativeAdView.RenderListener() {
            @Override
            public void onRenderSuccess(NativeAdView view) {
                log("onRenderSuccess");
                cacheNativeBannerView = view;
                // Clicks anywhere on the rendered view are passed to the SDK to handle; the click
                // notification itself comes from interactionListener.
                cacheNativeBannerView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        nativeAd.handleGeneralAdClick();
                    }
                });
                // Success is reported only after rendering, so an ad that loads but fails to
                // render counts as a failed request.
                notifyRequestAdSuccess();
            }

            @Override
            public void onRenderFail(String msg) {
                log("onRenderFail: " + msg);
                notifyRequestAdFail(-999, "onRenderFail");
            }
        });
    }

    /**
     * Sends the stored win notice once, clearing the stored state first so repeated shows send
     * nothing more for this bid result; no loss URL or reason is passed on a win.
     */
    private void notifyBidWinBeforeShow() {
        if (winNoticeSent || !hasPendingWinNotice) {
            return;
        }

        String nurl = pendingWinNurl;
        double winnerPrice = pendingWinWinnerPrice;
        pendingWinNurl = null;
        pendingWinWinnerPrice = 0;
        hasPendingWinNotice = false;
        winNoticeSent = true;
        notifyDisplayWinner(true, nurl, null, winnerPrice, null);
    }
}
