/*
 * Shows a zMaticoo banner. startRequestAd reads "appId,pid"; if the SDK is not initialized it only
 * starts initialization and declines the request, otherwise loadBanner replaces any previous
 * BannerAd and loads one with auto refresh off. When the listener receives a ready view, it is
 * kept in bannerView and success is notified. startShowAd later attaches that view on the UI
 * thread, and onFinishClearCache detaches it and destroys the BannerAd.
 */
package com.ads.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.jh.utils.LogUtil;
import com.maticoo.sdk.ad.banner.BannerAd;
import com.maticoo.sdk.ad.banner.BannerAdListener;
import com.maticoo.sdk.ad.banner.BannerAdOptions;
import com.zmaticoo.sdk.base.common.MaticooIds;
import com.zmaticoo.sdk.flow.model.ComponentError;

import config.AdPlatConfig;
import com.ads.adapters.AdRequestInfo;
import crash.ExceptionReporter;
import listeners.AdCallback;

/**
 * Banner广告的展示
 *
 */
public class ZMaticooBannerAdapter extends BannerAdapterBase {
    public static final int ADPLAT_ID = 258;
    private static final String TAG = "------ZMaticoo Banner ";
    /**
     横幅广告
     */
    private BannerAd mBannerAd;

    /**
     横幅广告视图
     */
    private View bannerView;

    /**
     是否以及上报过展示错误
     */
    private boolean isReportShowError = false;

    public ZMaticooBannerAdapter(ViewGroup parentView, Context ctx, AdPlatConfig adPlatConfig, AdRequestInfo adRequestInfo, AdCallback adListener) {
        super(parentView, ctx, adPlatConfig, adRequestInfo, adListener);
    }

    @Override
    public boolean startRequestAd() {
        // ctx is cast to Activity, so a non-Activity context throws ClassCastException.
        if (ctx == null || ((Activity) ctx).isFinishing()) {
            return false;
        }

        log("startRequestAd ");

        String[] adIdVals = adPlatConfig.adIdVals.split(",");
        if (adIdVals.length < 2) {
            // 参数有问题，直接不请求
            log("参数配置错误 ");
            return false;
        }
        String  appId = adIdVals[0];
        String  pid = adIdVals[1];

        // Initialization is started with no callback, so this request returns false without
        // loading. A later request loads once isInit reports true.
        if(!MaticooInitManager.getInstance().isInit()){
            //未初始化时先初始化SDK，本次不请求
            MaticooInitManager.getInstance().initSDK(ctx, appId, null);
            return false;
        }
        loadBanner(pid);
        return true;
    }

    /**
     * Any earlier BannerAd is destroyed before being replaced, so only one instance holds the
     * listener. Auto refresh is off, so each banner comes from an explicit request.
     */
    private void loadBanner(String pid) {
        //设置banner广告参数
        BannerAdOptions bannerAdOptions = new BannerAdOptions.Builder(pid)
                .setAutoRefresh(false)
                .build();
        if (mBannerAd != null) {
            mBannerAd.destroy();
        }
        //创建一个banner对象
        mBannerAd = new BannerAd(ctx,  bannerAdOptions);
        //监听加载广告
        mBannerAd.setAdListener(mBannerAdListener);
        //加载一条广告
        mBannerAd.loadAd();
    }

    @Override
    public void startShowAd() {
        log(" startShowAd ");
        if (ctx == null || ((Activity) ctx).isFinishing()) {
            return;
        }

        ((Activity) ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // If no ready view has arrived yet, nothing is shown.
                if (bannerView != null) {
                    showBannerView(bannerView);
                }
            }
        });
    }

    /**
     * The view is detached from any old parent first, because Android lets a View have only one
     * parent. It fills the width, wraps its height and is centered. Failures are reported rather
     * than thrown.
     */
    private void showBannerView(View view) {
        try {
            if (view.getParent() != null) {
                ViewGroup parent = (ViewGroup) view.getParent();
                parent.removeView(view);
            }
            RelativeLayout.LayoutParams layoutParamsControl = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParamsControl.addRule(RelativeLayout.CENTER_IN_PARENT,
                    RelativeLayout.TRUE);
            addAdView(view, layoutParamsControl);
        } catch (Exception e) {
            log("showBannerView Exception " + e.getMessage());
            ExceptionReporter.report(new Throwable("show zmaticoo banner error " +  e.toString()));
        }
    }

    @Override
    public void onFinishClearCache() {
        log("onFinishClearCache ");
        // Cleanup runs only when the ad, the root view and the banner view all exist; if no view
        // ever arrived, the BannerAd is not destroyed here.
        if (mBannerAd != null && rootView != null && bannerView != null) {
            rootView.removeView(bannerView);
            //销毁
            mBannerAd.destroy();
            mBannerAd = null;
            bannerView = null;
        }
    }

    private BannerAdListener mBannerAdListener = new BannerAdListener() {

        @Override
        public void onBannerAdFailed(MaticooIds maticooIds, ComponentError componentError) {
            // A missing error object is reported as -999 with an empty message.
            String error = "";
            if (componentError != null){
                error = "errcode: " + componentError.getErrorCode()
                        + " errMsg: " + componentError.getMessage();
            }
            log("onBannerAdFailed " + error);
            if (componentError != null) {
                notifyRequestAdFail(componentError.getErrorCode(), componentError.getMessage());
            } else {
                notifyRequestAdFail(-999, "");
            }
        }

        @Override
        public void onBannerAdReady(MaticooIds maticooIds, View view) {
            // A ready callback with a null view is treated as a load failure.
            if(view != null) {
                log("onBannerAdReady ");
                // 获取到广告
                bannerView = view;
                notifyRequestAdSuccess();
            }else {
                log("onBannerAdFailed ");
                notifyRequestAdFail(-999, "view is null");
            }
        }

        @Override
        public void onBannerAdShow(MaticooIds maticooIds) {
            log("onBannerAdShow ");
            notifyShowAd();
        }

        @Override
        public void onBannerAdClosed(MaticooIds maticooIds) {
            // Closing is only logged; no notification is sent.
            log("onBannerAdClosed: " );
        }

        @Override
        public void onBannerAdClicked(MaticooIds maticooIds) {
            log("onBannerAdClicked ");
            notifyClickAd();
        }

        @Override
        public void onBannerAdShowFailed(MaticooIds maticooIds, ComponentError componentError) {
            log("onBannerAdShowFailed: " + componentError.getErrorCode() + ", message: " + componentError.getMessage());
            // Only the first show failure per adapter instance is notified, and the flag is never
            // reset in this class.
            if (isReportShowError){
                return;
            }
            isReportShowError = true;
            notifyShowAdError(componentError.getErrorCode(), componentError.getMessage());
        }

    };

    private void log(String msg) {
        LogUtil.LogDByDebug(adPlatConfig.platId + TAG + msg);
    }
}
