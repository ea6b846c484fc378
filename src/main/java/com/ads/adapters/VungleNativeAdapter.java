/*
 * Loads a Vungle native ad on the UI thread and, when shown, builds media, title, body and
 * call-to-action views into a NativeAdContainer, registering them with the ad only after rendering
 * succeeds. startRequestAd checks the "appId,placementId" config and SDK state, then queues
 * loadAd, which makes a new NativeAd bound to nativeAdListener. The listener turns load,
 * impression, click and play errors into base-class notifications. The container's close callback
 * tears the views down through onFinishClearCache and then notifies close.
 */
package com.ads.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.jh.view.NativeAdContainer;
import com.vungle.ads.BaseAd;
import com.vungle.ads.NativeAd;
import com.vungle.ads.NativeAdListener;
import com.vungle.ads.VungleError;
import com.vungle.ads.internal.ui.view.MediaView;
import com.jh.utils.LogUtil;

public class VungleNativeAdapter extends BaseNativeAdapter {

    public final static int ADPLAT_ID = 196;
    private static final String TAG = "------Vungle Native Ad ";

    /**
     * Replaced on every load; renderNatGameAdView reads it when showing.
     */
    private NativeAd natGameAd;
    /**
     * Set on each render and destroyed in onFinishClearCache.
     */
    private NativeAdContainer natGameAdContainer;
    private String placementId;

    public VungleNativeAdapter(RelativeLayout rootView, Context ctx, AdapterModels.AdapterParams adapterParams,
                               AdapterModels.AdRequestInfo adRequestInfo, AdapterCallbacks.AdapterReportListener adapterReportListener) {
        super(rootView, ctx, adapterParams, adRequestInfo, adapterReportListener);
    }

    @Override
    public void onFinishClearCache() {
        log("onFinishClearCache");
        // With a finishing activity the teardown is skipped; otherwise the container is destroyed
        // and the ad's views unregistered on the UI thread.
        if (ctx == null || ((Activity) ctx).isFinishing()) {
            return;
        }

        ((Activity) ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (natGameAdContainer != null) {
                    natGameAdContainer.destory();
                }
                if (natGameAd != null) {
                    natGameAd.unregisterView();
                }
            }
        });
    }


    private void log(String msg) {
        LogUtil.LogDByDebug(adPlatConfig.platId + TAG + msg);
    }

    @Override
    public boolean startRequestAd() {
        String adIdVals = adPlatConfig.adIdVals;
        // Config is "appId,placementId"; fewer than two parts fails the request.
        String[] split = adIdVals.split(",");
        if (split.length < 2) {
            return false;
        }
        String appId = split[0];
        this.placementId = split[1];
        log(("广告开始" + " appId：" + appId + " placementId:" + this.placementId));

        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(this.placementId)) {
            log("ID 填写异常");
            return false;
        }

        if (ctx == null || ((Activity) ctx).isFinishing()) {
            return false;
        }

        // When the SDK is not ready, init is started and this request fails; later requests can
        // proceed.
        if (!VungleSdkManager.getInstance().isInit()) {
            VungleSdkManager.getInstance().initSDK(ctx, appId, null);
            log(" vungle not init");
            return false;
        }

        ((Activity) ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadAd();
            }
        });

        // True only means the load was queued; the outcome arrives through nativeAdListener.
        return true;
    }

    private void loadAd() {
        // A new NativeAd is created per request, so the listener and later rendering always use
        // the latest one.
        natGameAd = new NativeAd(ctx, placementId);
        natGameAd.setAdListener(nativeAdListener);
        natGameAd.load();
    }

    NativeAdListener nativeAdListener = new NativeAdListener() {
        @Override
        public void onAdClicked(@NonNull BaseAd baseAd) {
            log(" onAdClicked ");
            notifyClickAd();
        }

        @Override
        public void onAdEnd(@NonNull BaseAd baseAd) {
            log(" onAdEnd ");
        }

        @Override
        public void onAdFailedToLoad(@NonNull BaseAd baseAd, @NonNull VungleError vungleError) {
            log(" onAdFailedToLoad " + vungleError.getErrorMessage());
            notifyRequestAdFail(vungleError.getCode(), vungleError.getErrorMessage());
        }

        @Override
        public void onAdFailedToPlay(@NonNull BaseAd baseAd, @NonNull VungleError vungleError) {
            notifyShowAdError(vungleError.getCode(), vungleError.getErrorMessage());
        }

        @Override
        public void onAdImpression(@NonNull BaseAd baseAd) {
            log(" onAdImpression ");
            notifyShowAd();

        }

        @Override
        public void onAdLeftApplication(@NonNull BaseAd baseAd) {
            log(" onAdLeftApplication ");
        }

        @Override
        public void onAdLoaded(@NonNull BaseAd baseAd) {
            // Loads arriving after the base timeout are dropped without a success notification or
            // creative id.
            if (isTimeOut) {
                return;
            }

            log(" onAdLoaded ");
            // The creative id defaults to an empty string when no ad object is given.
            String id = "";
            if (baseAd != null) {
                id = baseAd.getCreativeId();
            }
            setCreativeId(id);
            notifyRequestAdSuccess();
        }

        @Override
        public void onAdStart(@NonNull BaseAd baseAd) {
            log(" onAdStart ");
        }
    };

    @Override
    public void startShowAd(NativeAdContainer.AdShowParams adShowParams) {
        log(" startShowAd natGameAdLimitSize " + adShowParams);
        if (ctx == null || ((Activity) ctx).isFinishing()) {
            return;
        }

        ((Activity) ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                renderNatGameAdView(adShowParams);
            }
        });
    }


    private void renderNatGameAdView(NativeAdContainer.AdShowParams adShowParams) {
        // Nothing is rendered without a loaded ad or a live activity, and no show error is
        // reported.
        if (natGameAd == null || ctx == null || ((Activity) ctx).isFinishing()) {
            return;
        }

        FrameLayout frameLayout = new FrameLayout(ctx);

        MediaView mediaView = new MediaView(ctx);

        TextView title = new TextView(ctx);
        title.setText(natGameAd.getAdTitle());

        TextView desc = null;
        // The body view is created only for non-empty text; otherwise null is passed to
        // setDescView.
        if (!TextUtils.isEmpty(natGameAd.getAdBodyText())) {
            desc = new TextView(ctx);
            desc.setText(natGameAd.getAdBodyText());
        }

        TextView ctaText = new TextView(ctx);
        ctaText.setText(natGameAd.getAdCallToActionText());

        NativeAdContainer.NativeAdContainerBuilder builder = new NativeAdContainer.NativeAdContainerBuilder().setNativeAdLayout(frameLayout).setCloseButtonLocation(9)
                .setImageView(mediaView).setTitleView(title).setDescView(desc).setActionView(ctaText);
        natGameAdContainer = builder.build();
        // Renders into rootView; click registration waits for onRenderSuccess so it can use the
        // click view chosen by the builder.
        natGameAdContainer.render((Activity) ctx, adShowParams, new NativeAdContainer.NativeAdRenderCallback() {
            @Override
            public void onRenderSuccess(NativeAdContainer.NativeAdContainerBuilder nativeAdContainerBuilder) {
                log(" onRenderSuccess ");
                natGameAd.registerViewForInteraction(frameLayout, mediaView, null, nativeAdContainerBuilder.getClickView());
            }

            @Override
            public void onRenderFailure() {
                log(" onRenderFailure ");
            }

            @Override
            public void close() {
                // Views are torn down before close is notified.
                onFinishClearCache();
                notifyCloseAd();
            }
        }, rootView);
    }
}
