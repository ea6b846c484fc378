/*
 * Loads and shows a Mintegral native ad built from the first returned campaign. startRequestAd
 * validates a three-part config and initializes the SDK if needed. loadNatGameAd then creates an
 * MBNativeHandler on the UI thread with a shared listener. On load, that listener downloads the
 * campaign image with Volley, assembles a NativeAdContainer from title, image, description and
 * button views, and reports success. startShowAd renders that container into rootView and
 * registers the layout with the handler, and closing the ad clears the cached views and pending
 * image request.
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
import com.common.common.utils.DensityUtil;
import com.jh.utils.LogUtil;
import com.jh.view.NativeAdContainer;
import com.mbridge.msdk.out.Campaign;
import com.mbridge.msdk.out.Frame;
import com.mbridge.msdk.out.MBNativeHandler;
import com.mbridge.msdk.out.NativeListener;
import com.mbridge.msdk.widget.MBAdChoice;

import java.util.List;
import java.util.Map;

import callbacks.AdapterReportListener;
import com.ads.adapters.AdRequestInfo;
import config.AdapterParams;

public class MintegralNativeAdapter extends BaseNativeAdapter {

    public static final int ADPLAT_ID = 821;
    private static final String TAG = "------Mintegral Native ad ";

    /**
     * Positions in the comma-separated adIdVals; startRequestAd rejects a config with fewer than
     * ONLINE_CONFIG_SIZE parts.
     */
    private static final int ONLINE_CONFIG_APPID = 0; // appId
    private static final int ONLINE_CONFIG_APPKEY = 1; // appKey
    private static final int ONLINE_CONFIG_UNITID = 2; // unitId
    private static final int ONLINE_CONFIG_SIZE = 3; // 长度

    /*** 原生贴片广告*/
    private NativeAdContainer natGameAdContainer = null;
    /**
     * Recreated by each loadNatGameAd call; startShowAd needs it to register the rendered layout.
     */
    private MBNativeHandler mMBNativeHandler;
    /**
     * First campaign of the last successful load, shared by the image callback, startShowAd and
     * registerView.
     */
    private Campaign campaign;
    /**
     * Kept so onFinishClearCache can cancel an image download that is still pending.
     */
    private ImageRequest mMediaRequest;
    private VolleySingleton mSingleton;

    /**
     * Held in a field so every handler created by loadNatGameAd reports to the same callbacks.
     */
    private NativeListener.NativeAdListener mNativeAdListener = new NativeListener.NativeAdListener() {

        @Override
        public void onAdClick(Campaign ad) {
            log("onAdClick");
            notifyClickAd();
        }

        @Override
        public void onAdFramesLoaded(List<Frame> frameList) {
            log("onAdFramesLoaded");
        }

        @Override
        public void onAdLoadError(String reason) {
            log("onAdLoadError: "+reason);
            notifyRequestAdFail(-999,reason);
        }

        // Uses only the first campaign and requires both an app name and an image URL. Every
        // failure path reports code -999, and success is reported only after the image download
        // finishes, not here.
        @Override
        public void onAdLoaded(List<Campaign> list, int templateType) {
            log("onAdLoaded");
            if (null != list && !list.isEmpty()) {
                campaign = list.get(0);

                if (campaign != null && !TextUtils.isEmpty(campaign.getAppName())) {
                    String url = campaign.getImageUrl();
                    if (!TextUtils.isEmpty(url)) {
                        final String appTitle = campaign.getAppName();
                        final String desc = campaign.getAppDesc();
                        String buttonText = campaign.getAdCall();
                        // A campaign without a call-to-action text gets a default button label.
                        if(buttonText == null){
                            buttonText = "look";
                        }
                        if(null!=mMBNativeHandler){
                            String creativeId =mMBNativeHandler.getCreativeIdWithUnitId();
                            log("creativeId:"+creativeId);
                            setCreativeId(creativeId);
                        }

                        final String buttonTextFinal = buttonText;
                        // A load that ends while the Activity is finishing fails the request.
                        if(ctx == null || ((Activity) ctx).isFinishing()){
                            notifyRequestAdFail(-999," error ");
                            return;
                        }
                        final TextView appNameTv = new TextView(ctx);
                        appNameTv.setText(appTitle);
                        final TextView buttonTv = new TextView(ctx);
                        buttonTv.setText(buttonTextFinal);

                        mSingleton = VolleySingleton.getInstance(UserApp.curApp());
                        if(mSingleton != null){ // 可能为空
                            // The image is requested at up to 15% of screen width on both sides as
                            // an RGB_565 bitmap. For example, a 1080 px wide screen gives 162x162.
                            mMediaRequest = new ImageRequest(url, new Response.Listener<Bitmap>() {
                                @Override
                                public void onResponse(Bitmap bitmap) {
                                    log(" onResponse "+bitmap);
                                    // A response after the base class timeout flag is set, or
                                    // after the Activity starts finishing, reports failure instead
                                    // of building views.
                                    if(!isTimeOut && ctx!=null && !((Activity) ctx).isFinishing()){
                                        if(bitmap == null || campaign==null){
                                            notifyRequestAdFail(-999," error ");
                                            return;
                                        }
                                        final ImageView imageView = new ImageView(ctx);
                                        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                                        imageView.setImageBitmap(bitmap);
                                        new MBAdChoice(ctx).setCampaign(campaign);
                                        // descTv stays null when the campaign has no description,
                                        // and the builder receives that null.
                                        TextView descTv = null;
                                        if(!TextUtils.isEmpty(desc)){
                                            descTv = new TextView(ctx);
                                            descTv.setText(desc);
                                        }
                                        RelativeLayout nativeAdLayout = new RelativeLayout(ctx);
                                        // The container is built but not shown; startShowAd
                                        // renders it later into rootView.
                                        natGameAdContainer = new NativeAdContainer.NativeAdContainerBuilder()
                                                .setNativeAdLayout(nativeAdLayout)
                                                .setTitleView(appNameTv)
                                                .setImageView(imageView)
                                                .setDescView(descTv)
                                                .setActionView(buttonTv)
                                                .setDelayAddCloseButton(true)
                                                .build();

                                        notifyRequestAdSuccess();
                                    }else{
                                        notifyRequestAdFail(-999," error ");
                                    }
                                }
                            }, (int)(DensityUtil.getScreenWidth(ctx)*0.15), (int)(DensityUtil.getScreenWidth(ctx)*0.15), ImageView.ScaleType.FIT_XY, Bitmap.Config.RGB_565,
                                    new Response.ErrorListener() {
                                        @Override
                                        public void onErrorResponse(VolleyError error) {
                                            log(" error "+error);
                                            notifyRequestAdFail(-999,"onRenderFail");
                                        }
                                    }) {
                                @Override
                                public String getBizName() {
                                    return "";
                                }
                            };
                            // The download runs asynchronously, and the outcome is reported from
                            // the response or error listener above.
                            mSingleton.addToRequestQueue(mMediaRequest);
                        }else{
                            notifyRequestAdFail(-999,"onRenderFail");
                        }

                    } else {
                        notifyRequestAdFail(-999,"url is null");
                    }
                } else {
                    log("素材加载错误");
                    notifyRequestAdFail(-999,"素材加载错误");
                }
            } else {
                log("素材加载错误");
                notifyRequestAdFail(-999,"素材加载错误");
            }

        }

        @Override
        public void onLoggingImpression(int adsourceType) {
            log("onLoggingImpression");
            // Impressions are reported straight away, with no wait for startShowAd.
            notifyShowAd();
        }
    };

    public MintegralNativeAdapter(RelativeLayout vg, Context cx, AdapterParams params,
                                  AdRequestInfo requestInfo, AdapterReportListener listener) {
        super(vg, cx, params, requestInfo, listener);
    }

    /**
     * Runs on the UI thread and asks for one ad, which matches onAdLoaded's use of the first
     * campaign only; video support is enabled in the properties.
     */
    private void loadNatGameAd(final String unitId) {
        log("loadNatGameAd");
        ((Activity) ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> propertiesMap = MBNativeHandler.getNativeProperties("", unitId);
                propertiesMap.put("ad_num", 1);
                propertiesMap.put("videoSupport", true);
                mMBNativeHandler = new MBNativeHandler(propertiesMap, ctx);
                mMBNativeHandler.setAdListener(mNativeAdListener);
                mMBNativeHandler.load();
            }
        });
    }

    private void log(String log) {
        String msg = adPlatConfig.platId+TAG+log;
        LogUtil.LogDByDebug(msg);
    }

    /**
     * Does nothing if the Activity is already finishing; otherwise it destroys the container views
     * and cancels a pending image request on the UI thread, and the field references remain set.
     */
    @Override
    public void onFinishClearCache() {
        if (ctx == null || ((Activity) ctx).isFinishing()) {
            return;
        }
        ((Activity) ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (null != natGameAdContainer) {
                    natGameAdContainer.destory();
                }
                if (null != mMediaRequest) {
                    mMediaRequest.cancel();
                }
            }
        });
    }

    /**
     * Returns false on a short or empty config, a finishing Activity or an uninitialized SDK. For
     * the SDK case it starts initialization, so the first attempt fails and a later one can
     * proceed. Example: "id,key,unit" passes the check, and "unit" becomes the unit id.
     */
    @Override
    public boolean startRequestAd() {

        log(" 广告开始 ");

        String[] adIdVal = adPlatConfig.adIdVals.split(",");
        if (adIdVal.length < ONLINE_CONFIG_SIZE) {
            return false;
        }

        final String unitid = adIdVal[ONLINE_CONFIG_UNITID];
        log(" unitid: "+unitid);
        if(TextUtils.isEmpty(adIdVal[ONLINE_CONFIG_APPID]) || TextUtils.isEmpty(unitid)){
            return false;
        }
        if(ctx == null || ((Activity) ctx).isFinishing()){
            return false;
        }
        if(!MintegralInitManager.getInstance().isInit()){
            // The whole comma-separated adIdVals string is passed, not the split parts.
            MintegralInitManager.getInstance().initSDK(ctx, adPlatConfig.adIdVals,null);
            return false;
        }

        loadNatGameAd(unitid);
        return true;
    }


    @Override
    public void startShowAd(final NativeAdContainer.AdShowParams showParams) {
        log(" startShowAd ");
        if(ctx == null || ((Activity) ctx).isFinishing()){
            return;
        }
        ((Activity) ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The handler and campaign are needed for registerView and the container for
                // rendering; if any is missing, nothing is shown and nothing is reported.
                if (mMBNativeHandler != null && campaign != null && natGameAdContainer != null) {
                    natGameAdContainer.render((Activity) ctx, showParams, new NativeAdContainer.NativeAdRenderCallback() {
                        @Override
                        public void close() {
                            log(" close ");
                            // Cached views are destroyed and any pending image request cancelled
                            // before the close is reported upward.
                            onFinishClearCache();
                            notifyCloseAd();
                        }

                        @Override
                        public void onRenderFailure() {
                            log(" onRenderFailure ");
                            notifyShowAdError(-999," onRenderFailure ");
                        }

                        @Override
                        public void onRenderSuccess(NativeAdContainer.NativeAdContainerBuilder builder) {
                            // Registration happens only after a successful render, using the
                            // layout the container was built with.
                            mMBNativeHandler.registerView(natGameAdContainer.builder.getNativeAdLayout(), campaign);
                        }
                    }, rootView);
                }
            }
        });
    }
}
