/*
 * Bids for and renders a Moloco native ad through server-to-server bidding. preLoadBid reads the
 * app and placement ids, blocks for a bid token from the Moloco SDK, and returns a bid request
 * builder. onBidResult stores the returned bid, its payload and price. startRequestAd creates a
 * native ad and loads it with that payload; on load, renderNativeView builds title, description,
 * call-to-action, icon and media views into a NativeAdContainer. receiveBidResult sends a loss
 * notice at once but parks a win notice until startShowAd renders the ad, and sends it just before
 * the impression.
 */
package com.ads.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jh.utils.LogUtil;
import com.jh.view.NativeAdContainer;
import com.jh.view.NativeAdContainer.NativeAdContainerBuilder;
import com.jh.view.NativeAdContainer.NativeAdRenderCallback;
import com.jh.view.NativeAdContainer.AdShowParams;
import com.common.common.utils.ChannelUtil;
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

import com.ads.adapters.AdRequestInfo;
import adconfig.AdapterParams;
import adlistener.AdapterReportListener;
import com.ads.adapters.BidRequestBuilder;
import bidding.BidResult;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import network.UrlRequester;
import threading.ThreadPool;

public class MolocoNativeS2SAdapter extends BaseNativeAdapter {

    public static final int ADPLAT_S2S_ID = 416;
    /**
     * Written from the SDK token callback in preLoadBid and cleared before each token request.
     */
    private String token;
    /**
     * Set only in preLoadBid and passed to createNativeAd in startRequestAd.
     */
    private MediationInfo mediationInfo;
    /**
     * Bid payload from onBidResult; startRequestAd refuses to load without it.
     */
    private String mPayload;
    private NativeAdContainer natGameAdContainer;
    private NativeAd nativeAd;
    /**
     * The notice URL and price of a won auction, parked until render. hasPendingWinNotice marks a
     * parked notice, and winNoticeSent blocks a second send in the same bid round; onBidResult
     * resets all four.
     */
    private String pendingWinNurl;
    private double pendingWinWinnerPrice;
    private boolean hasPendingWinNotice;
    private boolean winNoticeSent;
    /**
     * Latest bid from onBidResult; its nurl, lurl and burl feed the win, loss and impression
     * notices.
     */
    private BidResult resultBidder;

    AdLoad.Listener loadListener = new AdLoad.Listener() {
        @Override
        public void onAdLoadFailed(@NonNull MolocoAdError molocoAdError) {
            log("onLoadFailed: "+molocoAdError.getErrorType().getErrorCode() + " " + molocoAdError.getDescription());
            notifyRequestAdFail(molocoAdError.getErrorType().getErrorCode(),molocoAdError.getDescription());
        }

        @Override
        public void onAdLoadSuccess(@NonNull MolocoAd molocoAd) {
            log("onLoadSuccessed");
            // nativeAd is assigned before load() in startRequestAd, so null here means the
            // reference was cleared, as onFinishClearCache does.
            if (nativeAd == null) {
                log("nativeAd null");
                notifyRequestAdFail(-999,"nativeAd null");
                return;
            }
            NativeAd.Assets assets = nativeAd.getAssets();
            if (assets == null) {
                log("assets null");
                notifyRequestAdFail(-999,"assets null");
                return;
            }
            // Success is not reported here; renderNativeView reports it once a usable media view
            // or main image exists.
            renderNativeView(assets);
        }
    };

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
            // After the impression, the bid's burl is requested on a pool thread so the network
            // call stays off the caller's thread; the URL is read again inside the task.
            if (resultBidder != null && !TextUtils.isEmpty(resultBidder.getBurl())) {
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

    public MolocoNativeS2SAdapter(RelativeLayout rootContainer, Context ctx, AdapterParams adapterParams,
                                  AdRequestInfo adRequestInfo, AdapterReportListener adapterListener) {
        super(rootContainer, ctx, adapterParams, adRequestInfo, adapterListener);
    }

    private void log(String msg) {
        String tag = adPlatConfig.platId + "------Moloco S2S Native ad ";
        LogUtil.LogDByDebug(tag +  msg);
    }

    /**
     * Sends the parked win notice at most once. It returns if nothing is parked or a notice was
     * already sent, and clears the parked values before notifying, so a repeated render cannot
     * send it twice.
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
        // A win notice carries only the nurl and price; the loss URL and else-bid info are null.
        notifyDisplayWinner(true, nurl, null, winnerPrice, null);
    }

    private void renderNativeView(NativeAd.Assets assets) {
        // At least one of media view or main image is required; with neither, the load fails.
        if (assets.getMediaView() == null && assets.getMainImageUri() == null) {
            notifyRequestAdFail(-999,"");
            return;
        }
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
        RelativeLayout nativeAdLayout = new RelativeLayout(ctx);
        TextView titleView = new TextView(ctx);
        titleView.setText(assets.getTitle());
        // The description view stays null when the text is empty and is passed to the builder as
        // null.
        TextView descriptionView = null;
        if (!TextUtils.isEmpty(assets.getDescription())) {
            descriptionView = new TextView(ctx);
            descriptionView.setText(assets.getDescription());
        }
        TextView ctaView = new TextView(ctx);
        ctaView.setText(assets.getCallToActionText());
        View mediaView = assets.getMediaView();

        natGameAdContainer = new NativeAdContainerBuilder().setNativeAdLayout(nativeAdLayout)
                .setTitleView(titleView)
                .setDescView(descriptionView)
                .setActionView(ctaView).build();
        if (assets.getIconUri() != null) {
            ImageView iconImg = new ImageView(ctx);
            iconImg.setImageURI(assets.getIconUri());
            iconImg.setScaleType(ImageView.ScaleType.FIT_XY);
            natGameAdContainer.builder.setIconView(iconImg);
        }
        // The media view takes precedence over the main image when both exist; the earlier check
        // guarantees that one of the two success branches runs.
        if (mediaView != null) {
            natGameAdContainer.builder.setImageView(mediaView);
            notifyRequestAdSuccess();
        }else if (assets.getMainImageUri() != null) {
            ImageView mainImage = new ImageView(ctx);
            mainImage.setImageURI(assets.getMainImageUri());
            natGameAdContainer.builder.setImageView(mainImage);
            notifyRequestAdSuccess();
        }
    }

    @Override
    public void onBidResult(BidResult rBidder) {
        log(" onBidResult rBidder " + rBidder);
        pendingWinNurl = null;
        pendingWinWinnerPrice = 0;
        hasPendingWinNotice = false;
        winNoticeSent = false;
        this.resultBidder = rBidder;
        mPayload = rBidder.getPayLoad();
        notifyBidPrice(resultBidder.getPrice());
        log(" onBidResult mPayload " + mPayload);
    }

    @Override
    public void onFinishClearCache() {
        log("onFinishClearCache");
        // Teardown runs on the UI thread only while the Activity is alive; it drops both listeners
        // and destroys the native ad, and any exception is caught and ignored.
        if (ctx != null && !((Activity) ctx).isFinishing()) {
            ((Activity) ctx).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (interactionListener != null) {
                            interactionListener = null;
                        }
                        if (loadListener != null) {
                            loadListener = null;
                        }
                        if (nativeAd != null) {
                            nativeAd.destroy();
                            nativeAd = null;
                        }
                    }catch (Exception e){

                    }
                }
            });
        }
    }


    @Override
    protected BidRequestBuilder preLoadBid() {
        log(" preLoadBid");
        String appId;
        String placementId;
        // Config must hold at least "appId,placementId"; a single value fails the bid with null.
        String[] ids = adPlatConfig.adIdVals.split(",");
        if (ids.length >= 2) {
            appId = ids[0];
            placementId = ids[1];
        } else {
            log("参数配置错误 ");
            return null;
        }
        log(" appid " + appId + " pid " + placementId);
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(placementId)) {
            return null;
        }

        // If the SDK is not initialized yet, this mediation info is handed to the manager and init
        // is started, but this bid returns null and a later bid can proceed.
        mediationInfo = new MediationInfo("Adv");
        // 检查SDK是否初始化
        if (!MolocoSdkManager.getInstance().isInit()) {
            MolocoSdkManager.getInstance().setMediationInfo(mediationInfo);
            MolocoSdkManager.getInstance().initSDK(ctx, appId, null);
            log(" 初始化 fail ");
            return null;
        }

        // Cleared so that a token from an earlier bid is not reused if this call times out.
        token = null;
        // The latch makes preLoadBid block the calling thread until the token callback fires or
        // the wait ends.
        CountDownLatch latch = new CountDownLatch(1);
        Moloco.getBidToken(mediationInfo, ctx, new MolocoBidTokenListener() {
            @Override
            public void onBidTokenResult(@NonNull String tokenResult, @Nullable MolocoAdError.ErrorType errorType) {
                if (errorType != null) {
                    log("onBidTokenResult errorCode " + errorType.getErrorCode() + " msg " + errorType.getDescription());
                } else {
                    token = tokenResult;
                }
                if (latch != null) {
                    latch.countDown();
                }
            }
        });
        // Wait time in milliseconds comes from the customParams key moloco_token_wait_time, with
        // 500 as the default argument.
        int waitTime = ChannelUtil.parseIntOrDefault(adzConfig.customParams.get("moloco_token_wait_time"),500);
        try {
            log("latch await");
            // The await result is not checked: on timeout, execution continues and the empty-token
            // check below ends the bid.
            latch.await(waitTime, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            log("latch await exception " + e.toString());
            // The interrupt flag is restored so that callers up the stack can still see the
            // interruption.
            Thread.currentThread().interrupt();
            return null;
        }
        log("Moloco getBidToken token " + token);
        if (TextUtils.isEmpty(token)) {
            return null;
        }
        // Puts the ids, the full id string, the token and the ad zone code and type into the bid
        // request.
        BidRequestBuilder builder = new BidRequestBuilder()
                .setAppId(appId)
                .setPlacementId(placementId)
                .setIdVal(adPlatConfig.adIdVals)
                .setPlatId(ChannelUtil.idToString(168))
                .setAdzTag(ChannelUtil.idToString(adPlatConfig.platId))
                .setInstl(0)
                .setMaterialType(2)
                .setToken(token)
                .setzKey(adzConfig.adzCode)
                .setAdzType(adzConfig.adzType);
        return builder;
    }

    @Override
    public void receiveBidResult(boolean winner, double winnerPrice, String elseBidWinInfo,
            Map<String, Object> extMapFromSource) {
        log(" receiveBidResult " + winner + " price " + winnerPrice);
        // The base class handles the result first; the notice work below needs a stored bid.
        super.receiveBidResult(winner, winnerPrice, elseBidWinInfo, extMapFromSource);

        if (resultBidder == null) {
            return;
        }

        String winNurl = resultBidder.getNurl();
        String winLurl = resultBidder.getLurl();
        // The minimum-bid macro is filled with winnerPrice times 1000 before either notice is
        // built; for example, 0.85 becomes 850.0, passed through ChannelUtil.formatNumber.
        if (!TextUtils.isEmpty(winNurl) && winNurl.contains("${AUCTION_MINIMUM_BID_TO_WIN}")) {
            winNurl = winNurl.replace("${AUCTION_MINIMUM_BID_TO_WIN}",
                    ChannelUtil.formatNumber(winnerPrice * 1000, ""));    //处理AUCTION_MINIMUM_BID_TO_WIN
        }

        // A loss is reported at once with both URLs and drops any parked win.
        if (!winner) {  //返回竞败
            pendingWinNurl = null;
            pendingWinWinnerPrice = 0;
            hasPendingWinNotice = false;
            notifyDisplayWinner(false,winNurl,winLurl,winnerPrice,elseBidWinInfo);
        } else {    //返回竞胜
            // A win is only parked, not sent; a repeated win in the same round is ignored, so the
            // first URL and price hold.
            if (winNoticeSent || hasPendingWinNotice) {
                return;
            }
            pendingWinNurl = winNurl;
            pendingWinWinnerPrice = winnerPrice;
            hasPendingWinNotice = true;
        }
    }

    @Override
    public boolean startRequestAd() {
        log(" 广告开始");
        // 参数为ID, 广告位ID
        String appId;
        String placementId;
        String[] ids = adPlatConfig.adIdVals.split(",");
        if (ids.length >= 2) {
            appId = ids[0];
            placementId = ids[1];
        } else {
            log("参数配置错误 ");
            return false;
        }

        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(placementId)) {
            return false;
        }
        if (ctx == null || ((Activity) ctx).isFinishing()) {
            return false;
        }
        // Loading needs the payload from onBidResult, so a bid must have arrived first.
        if (TextUtils.isEmpty(mPayload)) {
            return false;
        }
        //申请广告
        Moloco.createNativeAd(mediationInfo, placementId, null, new Function2<NativeAd, MolocoAdError.AdCreateError, Unit>() {
            @Override
            public Unit invoke(NativeAd nativeAd1, MolocoAdError.AdCreateError error) {
                if (nativeAd1 == null) {
                    log("createNativeAd null");
                    notifyRequestAdFail(-999,"createNativeAd null");
                }else{
                    nativeAd = nativeAd1;
                    nativeAd.setInteractionListener(interactionListener);
                    nativeAd.load(mPayload,loadListener);
                }
                return Unit.INSTANCE;
            }
        });
        return true;
    }

    /**
     * Ad display notification, you need to display advertising content
     */
    @Override
    public void startShowAd(final AdShowParams showParams) {
        log(" startShowAd ");
        if (ctx == null || ((Activity) ctx).isFinishing()) {
            return;
        }
        ((Activity) ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Nothing is shown unless renderNativeView built the container.
                if (natGameAdContainer != null) {
                    natGameAdContainer.render((Activity) ctx, showParams, new NativeAdRenderCallback() {
                        @Override
                        public void onRenderSuccess(NativeAdContainerBuilder nativeAdContainerBuilder) {
                            log(" onRenderSuccess ");
                            // The win notice goes out before handleImpression, so the auction win
                            // is reported ahead of the impression and its burl request.
                            if (nativeAd != null) {
                                notifyBidWinBeforeShow();
                                nativeAd.handleImpression();
                            }
                            // Each non-null click view forwards taps to the SDK's general click
                            // handling.
                            for (View view : nativeAdContainerBuilder.getClickView()) {
                                if(view != null){
                                    view.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            log(" handleGeneralAdClick ");
                                            if (nativeAd != null) {
                                                nativeAd.handleGeneralAdClick();
                                            }
                                        }
                                    });
                                }
                            }
                        }
                        @Override
                        public void onRenderFailure() {
                            log(" onRenderFailure ");
                        }
                        @Override
                        public void close() {
                            // Closing tears down the native ad first, then reports the close.
                            onFinishClearCache();
                            notifyCloseAd();
                        }
                    },rootView);
                }
            }
        });
    }
}
