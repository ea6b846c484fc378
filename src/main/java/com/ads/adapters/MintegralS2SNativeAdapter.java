/*
 * Serves one native ad from Mintegral through server-to-server bidding. preLoadBid builds the bid
 * request from the comma-separated ad id string. onBidResult stores the winning payload and price,
 * and receiveBidResult reports a win or loss with the bid's notice URLs. startRequestAd creates a
 * bid native handler on the UI thread and loads the stored payload; the listener checks the first
 * campaign, downloads its image with Volley, assembles a NativeAdContainer, and only then reports
 * success. startShowAd renders that container and registers it with the handler. The calls must
 * run in this order, because each step depends on the fields the previous one filled.
 */
package com.ads.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleySingleton;
import com.android.volley.toolbox.ImageRequest;
import com.common.common.UserApp;
import com.common.common.utils.ChannelUtil;
import com.common.common.utils.DensityUtil;
import com.jh.utils.LogUtil;
import com.jh.view.NativeAdContainer;
import com.mbridge.msdk.mbbid.out.BidManager;
import com.mbridge.msdk.out.Campaign;
import com.mbridge.msdk.out.Frame;
import com.mbridge.msdk.out.MBBidNativeHandler;
import com.mbridge.msdk.out.NativeListener;
import com.mbridge.msdk.widget.MBAdChoice;

import java.util.List;
import java.util.Map;

public class MintegralS2SNativeAdapter extends BaseNativeAdapter {

    /**
     * Fixed numeric id exposed for this adapter type.
     */
    public static final int ADPLAT_S2S_ID = 136;

    private String mAppid;
    private String mUnitid;
    /**
     * Filled by onBidResult and used by startRequestAd; while it is empty no bidLoad is issued, so
     * no ad arrives.
     */
    private String mPayload;


    /**
     * First campaign from the last successful load; used for the image URL, the ad-choice view and
     * registerView.
     */
    private Campaign campaign = null;
    private MBBidNativeHandler mMBNativeHandler;
    /**
     * Null until a bid result arrives; receiveBidResult sends no win or loss notice while it is
     * null.
     */
    private BidModels.BidResult resultBidder;

    private VolleySingleton mSingleton;
    /**
     * Kept so onFinishClearCache can cancel an image download still in flight.
     */
    private ImageRequest mMediaRequest;
    /**
     * Built only after the image has downloaded; startShowAd does nothing while it is null.
     */
    private NativeAdContainer natGameAdContainer = null;


    public MintegralS2SNativeAdapter(RelativeLayout rootView, Context ctx, AdapterModels.AdapterParams params, AdapterModels.AdRequestInfo adzConfig, AdapterCallbacks.AdapterReportListener callBack) {
        super(rootView, ctx, params, adzConfig, callBack);
    }
    private NativeListener.NativeAdListener mNativeAdListener = new NativeListener.NativeAdListener() {
        @Override
        public void onAdLoaded(List<Campaign> list, int i) {
            log("onAdLoaded");
            // A load that arrives after the request has timed out is reported as a failure instead
            // of being shown.
            if (list == null || list.isEmpty() || isTimeOut) {
                log("素材加载错误");
                notifyRequestAdFail(-999, "素材加载错误");
                return;
            }
            // Only the first campaign is used, matching the ad_num of 1 requested in
            // startRequestAd.
            campaign = list.get(0);
            if (campaign == null || TextUtils.isEmpty(campaign.getAppName())) {//标题
                log("素材加载错误");
                notifyRequestAdFail(-999, "素材加载错误");
                return;
            }
            // An image URL is required because success is reported only after the image has been
            // fetched.
            if (TextUtils.isEmpty(campaign.getImageUrl())) {
                notifyRequestAdFail(-999, "url is null");
                return;
            }
            String title = campaign.getAppName();
            String desc = campaign.getAppDesc();
            String callString = campaign.getAdCall();
            // A missing call-to-action text falls back to "look" so the action view is never
            // blank.
            if (callString == null) {
                callString = "look";
            }
            if (mMBNativeHandler != null) {
                String id = mMBNativeHandler.getCreativeIdWithUnitId();
                log("creativeId:" + id);
                setCreativeId(id);
            }
            if (ctx == null || ((Activity) ctx).isFinishing()) {
                return;
            }
            TextView titleView = new TextView(ctx);
            titleView.setText(title);
            TextView actionView = new TextView(ctx);
            actionView.setText(callString);
            // The image is fetched asynchronously through the shared Volley queue; success or
            // failure is reported from its callbacks, not from this method.
            mSingleton = VolleySingleton.getInstance(UserApp.curApp());
            if (mSingleton == null) {
                notifyRequestAdFail(-999, "onRenderFail");
                return;
            }

            mMediaRequest = new ImageRequest(campaign.getImageUrl(), new Response.Listener<Bitmap>() {
                @Override
                public void onResponse(Bitmap response) {
                    log(" onResponse " + response);
                    // The download may finish after a timeout or after the Activity has closed, so
                    // every precondition is checked again before any view is built.
                    if (isTimeOut || ctx == null || ((Activity) ctx).isFinishing() || response == null || campaign == null) {
                        notifyRequestAdFail(-999, " error ");
                        return;
                    }

                    ImageView imageView = new ImageView(ctx);
                    imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                    imageView.setImageBitmap(response);

                    MBAdChoice mbAdChoice = new MBAdChoice(ctx);
                    mbAdChoice.setCampaign(campaign);

                    TextView descView = null;
                    // The description view stays null when the campaign has no description, and
                    // the container builder receives that null.
                    if (!TextUtils.isEmpty(desc)) {
                        descView = new TextView(ctx);
                        descView.setText(desc);
                    }

                    //构建原生广告容器
                    RelativeLayout nativeAdLayout = new RelativeLayout(ctx);
                    natGameAdContainer = new NativeAdContainer.NativeAdContainerBuilder()
                            .setNativeAdLayout(nativeAdLayout)
                            .setTitleView(titleView)
                            .setImageView(imageView)
                            .setDescView(descView)
                            .setActionView(actionView)
                            .setDelayAddCloseButton(true).build();
                    // Success is reported only here, once title, image and action views all exist.
                    notifyRequestAdSuccess();
                }
            }, (int) (DensityUtil.getScreenWidth(ctx) * 0.15), (int) (DensityUtil.getScreenWidth(ctx) * 0.15), ImageView.ScaleType.FIT_XY, Bitmap.Config.RGB_565, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    log(" error " + error);
                    notifyRequestAdFail(-999, "onRenderFail");
                }
            }) {
                @Override
                public String getBizName() {
                    return "";
                }
            };
            mSingleton.addToRequestQueue(mMediaRequest);
        }

        @Override
        public void onAdLoadError(String message) {
            log("onAdLoadError: " + message);
            notifyRequestAdFail(-999, message);
        }

        @Override
        public void onAdFramesLoaded(List<Frame> frameList) {
            log("onAdFramesLoaded");
        }

        @Override
        public void onAdClick(Campaign campaign) {
            log("onAdClick");
            notifyClickAd();
        }

        @Override
        public void onLoggingImpression(int adsourceType) {
            log("onLoggingImpression");
            notifyShowAd();
        }
    };

    private void log(String msg) {
        // Every log line is prefixed with the platform id so output from several adapters can be
        // told apart.
        String tag = adPlatConfig.platId + "------Mintegral S2S Native ad ";
        LogUtil.LogDByDebug(tag + msg);
    }

    @Override
    public void onBidResult(BidModels.BidResult resultBidder) {
        log(" onBidResult");
        this.resultBidder = resultBidder;
        this.mPayload = resultBidder.getPayLoad();
        // The bid price is passed upward at once; the payload is kept for the later load.
        notifyBidPrice(this.resultBidder.getPrice());
        log(" onBidResult mPayload " + mPayload);
    }

    @Override
    public void onFinishClearCache() {
        log("onFinishClearCache");
        // Cleanup is skipped entirely if the Activity is gone, because it has to run on that
        // Activity's UI thread.
        if(ctx == null || ((Activity)ctx).isFinishing()){
            return;
        }
        ((Activity) ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(mMediaRequest !=null){
                    mMediaRequest.cancel();
                }

                if (mMBNativeHandler != null) {
                    // Releasing the bid and detaching the listener stops later SDK callbacks from
                    // reaching this adapter.
                    mMBNativeHandler.bidRelease();
                    mMBNativeHandler.setAdListener(null);
                }
            }
        });
    }


    @Override
    protected BidModels.BidRequestBuilder preLoadBid() {
        log(" preLoadBid");
        // adIdVals needs at least three comma-separated parts: index 0 is the app id and index 2
        // the unit id, e.g. "a,b,c" gives app id a and unit id c.
        String[] adIdVals = adPlatConfig.adIdVals.split(",");
        if (adIdVals == null || adIdVals.length < 3) {
            return null;
        }
        mAppid = adIdVals[0];
        mUnitid = adIdVals[2];
        if (TextUtils.isEmpty(mUnitid) || ctx == null || ((Activity)ctx).isFinishing()) {
            return null;
        }
        // If the Mintegral SDK has not been initialized, this call starts initialization and
        // returns null, so no bid is made this time; a later call after initialization can bid.
        if (!MintegralInitManager.getInstance().isInit()) {
            MintegralInitManager.getInstance().initSDK(ctx, adPlatConfig.adIdVals, null);
            return null;
        }
        // The buyer uid from the SDK is sent as the bid token.
        String buyerId = BidManager.getBuyerUid(ctx);
        log(" preLoadBid buyerid " + buyerId);
        BidModels.BidRequestBuilder requestInfo = new BidModels.BidRequestBuilder()
                .setAppId(mAppid)
                .setPlacementId(mUnitid)
                .setPlatId(ChannelUtil.formatId(15))
                .setAdzTag(ChannelUtil.formatId(adPlatConfig.platId))
                .setInstl(0)
                .setToken(buyerId)
                .setSdkVer("MAL_17.1.61")
                .setzKey(adzConfig.adzCode)
                .setAdzType(adzConfig.adzType);
        return requestInfo;
    }

    @Override
    public void receiveBidResult(boolean isWinBid, double winnerPrice, String bidId, Map<String, Object> extra) {
        // The base class handles the result first; the win or loss notice needs the stored bid's
        // nurl and lurl.
        super.receiveBidResult(isWinBid, winnerPrice, bidId, extra);
        if(this.resultBidder == null){
            return;
        }
        notifyDisplayWinner(isWinBid, this.resultBidder.getNurl(), this.resultBidder.getLurl(), winnerPrice, bidId);
    }

    @Override
    public boolean startRequestAd() {
        log(" 广告开始");
        String[] adIdVals = adPlatConfig.adIdVals.split(",");
        if (adIdVals == null || adIdVals.length < 3) {
            return false;
        }
        // The ids are parsed again here, and only the app id and unit id must be non-empty to
        // proceed.
        String curMintegralAppId = adIdVals[0];
        String curMintegralSignkey = adIdVals[1];
        String curMintegralUnitId = adIdVals[2];
        log(" unitid: " + curMintegralUnitId);
        if (TextUtils.isEmpty(curMintegralAppId)
                || TextUtils.isEmpty(curMintegralUnitId)
                || ctx == null
                || ((Activity) ctx).isFinishing()) {
            return false;
        }

        ((Activity) ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> properties = MBBidNativeHandler.getNativeProperties("", curMintegralUnitId);
                // One ad per load, with video allowed.
                properties.put("ad_num", 1);
                properties.put("videoSupport", true);
                mMBNativeHandler = new MBBidNativeHandler(properties, ctx);
                mMBNativeHandler.setAdListener(mNativeAdListener);
                if (mMBNativeHandler != null && !TextUtils.isEmpty(mPayload)) {
                    mMBNativeHandler.bidLoad(mPayload);
                }
            }
        });

        return true;
    }

    @Override
    public void startShowAd(NativeAdContainer.AdShowParams adShowParams) {
        log(" startShowAd ");
        if( ctx == null || ((Activity) ctx).isFinishing()){
            return;
        }
        ((Activity) ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Rendering happens only after a completed load; otherwise the call returns
                // without a show error.
                if (mMBNativeHandler != null && campaign != null && natGameAdContainer != null) {
                    natGameAdContainer.render((Activity) ctx, adShowParams, new NativeAdContainer.NativeAdRenderCallback() {
                        @Override
                        public void onRenderSuccess(NativeAdContainer.NativeAdContainerBuilder builder) {
                            // The rendered layout is registered with the handler together with the
                            // campaign so the SDK's click and impression callbacks apply to it.
                            mMBNativeHandler.registerView(natGameAdContainer.builder.getNativeAdLayout(), campaign);
                        }

                        @Override
                        public void onRenderFailure() {
                            log(" onRenderFailure ");
                            notifyShowAdError(-999, " onRenderFailure ");
                        }

                        @Override
                        public void close() {
                            log(" close ");
                            // Closing releases the handler and any pending image request before
                            // the close is reported.
                            onFinishClearCache();
                            notifyCloseAd();
                        }
                    }, rootView);
                }
            }
        });


    }

}
