/*
 * Runs a bid-driven Mintegral splash ad. preLoadBid reads the app and unit ids from adIdVals and
 * builds the BidRequest. onBidResult keeps the returned payload token and forwards the price.
 * startRequestAd then builds an MBSplashHandler on the UI thread and preloads by that token, so
 * both bid calls must come first. loadListener turns SDK load results into success or failure
 * notifications. startShowAd puts a full-screen container over the activity content. showListener
 * relays ticks, show, click and dismiss, and closeSplash tears down both the view and the handler.
 */
package com.ads.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.jh.utils.LogUtil;
import com.mbridge.msdk.mbbid.out.BidManager;
import com.mbridge.msdk.out.MBSplashHandler;
import com.mbridge.msdk.out.MBSplashLoadListener;
import com.mbridge.msdk.out.MBSplashShowListener;
import com.mbridge.msdk.out.MBridgeIds;

import java.util.Map;

import bid.BidRequest;
import bid.BidResult;
import config.AdCallback;
import config.AdIdConfig;
import listener.AdCallbackConfig;

public class MintegralSplashAdapter extends BaseSplashAdapter {
    public static final int ADPLAT_S2S_ID = 789;

    private MBSplashHandler mbSplashHandler;
    private BidResult resultBidder;
    private String mUnitid, mAppid;
    /**
     * Bid token from onBidResult. The same value drives the preload, the readiness check and the
     * show call, so while it is empty nothing can load or show.
     */
    private String mPayload;
    /**
     * Created anew on each show and detached again in closeSplash.
     */
    private RelativeLayout splashContainer;//广告布局

    private void log(String msg) {
        LogUtil.LogDByDebug(adPlatConfig.platId + "------Mintegral S2S HotSplash " + msg);
    }

    public MintegralSplashAdapter(ViewGroup container, Context ctx, AdIdConfig adIdConfig, AdCallback adRequestListener, AdCallbackConfig adCallbackConfig) {
        super(container, ctx, adIdConfig, adRequestListener, adCallbackConfig);
    }

    @Override
    public boolean startRequestAd() {
        log(" 广告开始");
        // Returns true as soon as the handler setup is posted to the UI thread. The real load
        // outcome arrives later through loadListener.
        if (ctx != null && !((Activity) ctx).isFinishing()) {
            ((Activity) ctx).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // mUnitid comes from preLoadBid, so that method must have parsed adIdVals
                    // before this runs.
                    mbSplashHandler = new MBSplashHandler((Activity) ctx, "", mUnitid);
                    mbSplashHandler.setSupportZoomOut(false);
                    mbSplashHandler.setSplashLoadListener(loadListener);
                    mbSplashHandler.setSplashShowListener(showListener);
                    // Loading happens only by bid token. Without a payload from onBidResult, no
                    // request is made here.
                    if (!TextUtils.isEmpty(mPayload) && mbSplashHandler != null) {
                        mbSplashHandler.preLoadByToken(mPayload);
                    }
                }
            });
            return true;
        }
        return false;
    }


    @Override
    public void startShowAd() {
        log(" startShowAd");
        if (ctx != null && !((Activity) ctx).isFinishing()) {
            ((Activity) ctx).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // If the ad is not ready for the current payload, the posted task does nothing
                    // and no callback is raised.
                    if (isLoaded() && !TextUtils.isEmpty(mPayload) && mbSplashHandler != null) {
                        splashContainer = new RelativeLayout(ctx);
                        View decorView = ((Activity) ctx).getWindow().getDecorView();
                        ViewGroup contentView = (ViewGroup) decorView.findViewById(android.R.id.content);
                        // The container is added last to the activity's content frame, so it sits
                        // over the existing children and the splash covers the screen.
                        contentView.addView(splashContainer);

                        mbSplashHandler.show(splashContainer, mPayload);
                    }
                }
            });
        }
    }

    @Override
    public boolean isLoaded() {
        // Readiness is checked against the current token. A handler that loaded a different
        // payload counts as not loaded.
        return mbSplashHandler != null && mbSplashHandler.isReady(mPayload);
    }

    @Override
    protected BidRequest preLoadBid() {
        log(" preLoadBid");
        // adIdVals must hold at least three comma-separated fields: field 0 is the app id and
        // field 2 is the unit id. For example, "a,b,c" gives mAppid "a" and mUnitid "c", and field
        // 1 is ignored.
        String adIdStr = adPlatConfig.adIdVals;
        String adId[] = adIdStr.split(",");
        if (adId.length < 3)
            return null;
        mAppid = adId[0];
        mUnitid = adId[2];
        if (TextUtils.isEmpty(mUnitid) || ctx == null || ((Activity) ctx).isFinishing())
            return null;
        // If the SDK is not yet initialised, init is started and no bid is made this round. A
        // later call can bid once init has finished.
        if (!MintegralSdkManager.getInstance().isInit()) {
            MintegralSdkManager.getInstance().initSDK(ctx, adPlatConfig.adIdVals, null);
            return null;
        }
        // The buyer uid from BidManager is sent as the bid token. The plat id, instl flag and SDK
        // version string are fixed values.
        String buyerUid = BidManager.getBuyerUid(ctx);
        log(" preLoadBid buyerid " + buyerUid);
        BidRequest bidRequest = new BidRequest().setAppId(mAppid)
                .setPlacementId(mUnitid)
                .setPlatId(com.common.common.utils.ChannelUtil.objectToString(15))
                .setAdzTag(com.common.common.utils.ChannelUtil.objectToString(adPlatConfig.platId))
                .setInstl(0)
                .setToken(buyerUid)
                .setSdkVer("MAL_17.1.61")
                .setzKey(adzConfig.adzCode)
                .setAdzType(adzConfig.adzType);
        return bidRequest;
    }


    @Override
    public void requestTimeOut() {
        log(" requestTimeOut");
        // A request timeout just hands off to finish().
        finish();
    }

    @Override
    public void receiveBidResult(boolean isWinner, double loseBidPrice, String lossNotifyUrlLurl, Map<String, Object> extras) {
        super.receiveBidResult(isWinner, loseBidPrice, lossNotifyUrlLurl, extras);
        // Without a stored bid result there are no win or loss URLs, so only the base class
        // handling runs.
        if (resultBidder == null) {
            return;
        }
        notifyDisplayWinner(isWinner, resultBidder.getNurl(), resultBidder.getLurl(), loseBidPrice, lossNotifyUrlLurl);
    }

    @Override
    public void onBidResult(BidResult bidResult) {
        log(" onBidResult");
        resultBidder = bidResult;
        mPayload = bidResult.getPayLoad();
        notifyBidPrice(resultBidder.getPrice());
        log(" onBidResult mPayload " + mPayload);
    }


    @Override
    public void onPause() {
        if (mbSplashHandler != null) {
            mbSplashHandler.onPause();
        }
    }

    @Override
    public void onResume() {
        if (mbSplashHandler != null) {
            mbSplashHandler.onResume();
        }
    }

    @Override
    public void onFinishClearCache() {
        log(" onFinishClearCache");
        // The listener fields are dropped, and the handler's listeners are detached before
        // onDestroy, so no SDK callback can reach this adapter afterwards.
        if (loadListener != null) {
            loadListener = null;
        }
        if (showListener != null) {
            showListener = null;
        }
        if (mbSplashHandler != null) {
            mbSplashHandler.setSplashLoadListener(null);
            mbSplashHandler.setSplashShowListener(null);
            mbSplashHandler.onDestroy();
            mbSplashHandler = null;
        }
    }

    MBSplashLoadListener loadListener = new MBSplashLoadListener() {// 广告加载回调监听

        @Override
        public void isSupportZoomOut(MBridgeIds mBridgeIds, boolean zoomOutIsAvailable) {
            // 是否支持拉出小窗口
            log("isSupportZoomOut " + zoomOutIsAvailable);
        }

        @Override
        public void onLoadSuccessed(MBridgeIds mBridgeIds, int reqType) {
            log("onLoadSuccessed 请求成功" + mBridgeIds + " reqType " + reqType);
            // Success counts only if the handler still exists, a payload is present and the
            // handler reports ready for that payload. Otherwise the SDK's success is reported as a
            // failure with code -999.
            if (mbSplashHandler != null && !TextUtils.isEmpty(mPayload) && mbSplashHandler.isReady(mPayload)) {
                String reqId = mbSplashHandler.getRequestId();
                String reqIdUnitId = mbSplashHandler.getCreativeIdWithUnitId();
                log("creativeId:" + reqId);
                log(" creativeIdWithUnitId:" + reqIdUnitId);
                // The request id is what goes to setCreativeId. The creative-with-unit id is only
                // logged.
                setCreativeId(reqId);
                notifyRequestAdSuccess();
            } else {
                notifyRequestAdFail(-999, "虽然返回成功，实际失败");
            }
        }

        @Override
        public void onLoadFailed(MBridgeIds mBridgeIds, String message, int reqType) {
            log("id: " + mBridgeIds + "onResourceLoadFail 请求失败 :" + message + " reqType " + reqType);
            notifyRequestAdFail(-999, message);
        }
    };

    MBSplashShowListener showListener = new MBSplashShowListener() {//广告展示回调监听

        @Override
        public void onAdTick(MBridgeIds mBridgeIds, long millisUntilFinished) {
            // 广告倒计时状态
            log("onAdTick " + millisUntilFinished);
        }

        @Override
        public void onZoomOutPlayFinish(MBridgeIds mBridgeIds) {
            // 拉窗播放结束
            log("onZoomOutPlayFinish ");
        }


        @Override
        public void onZoomOutPlayStart(MBridgeIds mBridgeIds) {
            // 拉窗播放开始
            log("onZoomOutPlayStart ");
        }

        @Override
        public void onDismiss(MBridgeIds mBridgeIds, int dismissType) {
            log(" onDismiss " + dismissType);
            // The splash is torn down first, then the close is reported.
            closeSplash();
            notifyCloseAd();
        }

        @Override
        public void onShowSuccessed(MBridgeIds mBridgeIds) {
            //广告展示成功回调
            log("onShowSuccessed");
            notifyShowAd();
        }


        @Override
        public void onShowFailed(MBridgeIds mBridgeIds, String errorMessage) {
            //广告展示失败回调，errorMessage为失败原因
            log("onShowFailed" + errorMessage);
            // After a show failure the error is reported, then the view and handler are torn down
            // and a close is reported, so the caller also sees the ad end.
            notifyShowAdError(-999, errorMessage);
            closeSplash();
            notifyCloseAd();
        }

        @Override
        public void onAdClicked(MBridgeIds mBridgeIds) {
            //广告点击回调
            log(" onAdClicked 点击广告" + mBridgeIds);
            notifyClickAd();
        }
    };

    private void closeSplash() {
        // Nothing is removed while the activity is finishing. Otherwise removal and handler
        // destruction run on the UI thread.
        if (ctx == null || ((Activity) ctx).isFinishing()) {
            return;
        }
        ((Activity) ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (splashContainer != null && splashContainer.getParent() != null) {
                    ((ViewGroup) splashContainer.getParent()).removeView(splashContainer);
                }
                if (mbSplashHandler != null) {
                    mbSplashHandler.setSplashLoadListener(null);
                    mbSplashHandler.setSplashShowListener(null);
                    mbSplashHandler.onDestroy();
                    // With the handler gone, isLoaded returns false, and showing again needs a
                    // fresh startRequestAd.
                    mbSplashHandler = null;
                }
            }
        });

    }

}
