/*
 * Loads a fixed 320x50 Pangle banner, records the price and virtual ids of the winning source,
 * reports bidding or waterfall results, and shows the banner centred in a new container.
 * startRequestAd checks the "appId,placementId" config and SDK state, then starts a load with
 * loadListener. On success, onAdLoaded keeps the ad, attaches the interaction callback and reads
 * the winning ecpm info into ecpm, mVirIds and extraReportParameter through setBidPlatformId or
 * setWFPlatformId. startShowAd only adds a view once pagBannerAd is set. onFinishClearCache
 * destroys the ad and drops the listener.
 */
package com.ads.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;

import com.bytedance.sdk.openadsdk.api.banner.PAGBannerAd;
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerAdInteractionCallback;
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerAdLoadCallback;
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerRequest;
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerSize;
import com.bytedance.sdk.openadsdk.api.model.PAGAdEcpmInfo;
import com.bytedance.sdk.openadsdk.api.model.PAGErrorModel;
import com.bytedance.sdk.openadsdk.api.model.PAGRevenueInfo;
import com.common.common.utils.ChannelUtil;
import com.common.common.utils.DensityUtil;
import com.jh.utils.BiddingIdManager;
import com.jh.utils.LogUtil;
import com.jh.utils.PurchaseReporter;

import java.util.HashMap;

public class PangleBannerAdapter extends BannerAdapterBase {

    public static final int ADPLAT_ID = 393;// 平台id
    public static final int ADPLAT_C2S_ID = 439;// 平台id

    private PAGBannerAd pagBannerAd;
    /**
     * Revenue of the winning ecpm info, parsed in onAdLoaded and reset to 0 at each request start;
     * bidding passes it as the bid price.
     */
    private double ecpm = 0;

    private String childPlacementId;//广告id
    /**
     * Placement id of the current request, paired with the child placement id to look up virtual
     * ids.
     */
    private String jhId;
    /**
     * Stays null until onAdLoaded's lookup; both platform-id setters branch on whether it was
     * found.
     */
    private AdapterModels.VirIdsInfo mVirIds = null;
    private View bannerView;
    /**
     * Cleared at each request start, filled by setBidPlatformId or setWFPlatformId, and handed out
     * as-is by getExtraReportParameter.
     */
    private volatile HashMap<String, Object> extraReportParameter = new HashMap<>();

    public PangleBannerAdapter(ViewGroup viewGroup, Context ctx, AdapterModels.AdPlatConfig platConfig, AdapterModels.AdRequestInfo adzConfig,
                               AdapterCallbacks.AdCallback mAdCallback) {
        super(viewGroup, ctx, platConfig, adzConfig, mAdCallback);
    }

    @Override
    protected int getMediationType() {
        return 581;
    }

    @Override
    public double getSDKPrice() {
        // Clamps a non-positive price to 0, e.g. an ecpm of -1 is returned as 0.
        return ecpm > 0 ? ecpm : 0;
    }

    @Override
    public boolean isCacheRequest() {
        return false;
    }

    @Override
    public void onFinishClearCache() {
        if (loadListener != null) {
            loadListener = null;
        }

        // Destroys the loaded banner and clears the reference, so a later startShowAd finds no ad
        // and adds nothing.
        if (pagBannerAd != null) {
            pagBannerAd.destroy();
            pagBannerAd = null;
        }
    }

    private void log(String msg) {
        // The prefix separates bidding from waterfall logs for the same platId.
        String tag = isBidding() ? adPlatConfig.platId + "------PangleJH C2S Banner " : adPlatConfig.platId + "------PangleJH Banner ";
        LogUtil.LogDByDebug(tag + msg);
    }

    @Override
    public boolean startRequestAd() {
        log(" 广告开始");
        String adIdVals = adPlatConfig.adIdVals;
        // Config is "appId,placementId"; a single value like "123" splits into one element and
        // fails the request.
        String[] split = adIdVals.split(",");
        if (split.length < 2) {
            return false;
        }

        String appId = split[0];
        String placementId = split[1];

        log("appkey : " + appId);
        log("pid : " + placementId);

        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(placementId)) {
            return false;
        }

        // ctx is cast to Activity, so it must be one; a finishing activity cancels the request.
        if (ctx == null || ((Activity) ctx).isFinishing()) {
            return false;
        }

        // When the SDK is not ready, init is started and this request fails; a later request made
        // after init can load.
        if (!PangleSdkManager.getInstance().isInit()) {
            PangleSdkManager.getInstance().initSDK(ctx, appId, null);
            return false;
        }

        log("start load");

        // Per-request state is reset before loading so a previous ad's price, ids or report fields
        // do not carry over.
        extraReportParameter.clear();
        ecpm = 0;
        jhId = placementId;
        mVirIds = null;

        // The 320x50 size matches the 50dp container height set in startShowAd.
        PAGBannerSize bannerSize = new PAGBannerSize(320, 50);
        PAGBannerRequest request = new PAGBannerRequest(ctx, bannerSize);
        PAGBannerAd.loadAd(placementId, request, loadListener);
        // Bidding reports both child and union bid requests; waterfall only reports the union
        // request here.
        if (isBidding()) {
            reportChildBidRequest();
            reportUnionBidRequest();
        } else {
            reportUnionRequest();
        }
        setRotaRequestTime();
        return true;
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
                // View work runs on the UI thread; a fresh container is built on each show.
                ViewGroup container = new RelativeLayout(ctx);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, DensityUtil.dip2px(ctx, 50.0F));
                params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

                // With no loaded ad or no banner view, nothing is added and no show error is
                // reported.
                if (pagBannerAd != null) {
                    bannerView = pagBannerAd.getBannerView();
                    if (bannerView == null) {
                        return;
                    }

                    // A View can have only one parent, so the banner is detached from any earlier
                    // container first; otherwise addView would throw IllegalStateException.
                    ViewGroup viewGroup = (ViewGroup) bannerView.getParent();
                    if (viewGroup != null) {
                        viewGroup.removeView(bannerView);
                    }
                    container.addView(bannerView, params);
                    addAdView(container);
                }
            }
        });
    }

    /**
     * Receives the result of PAGBannerAd.loadAd; every failure path ends in notifyRequestAdFail
     * and every success path ends in notifyRequestAdSuccess.
     */
    private PAGBannerAdLoadCallback loadListener = new PAGBannerAdLoadCallback() {

        @Override
        public void onError(@NonNull PAGErrorModel model) {
            String errorMsg = " onAdLoadFailed " + "请求失败" + " code:" + model.getErrorCode() + " msg " + model.getErrorMessage();
            log(errorMsg);
            // Waterfall requests still count as reported requests on failure; bidding requests
            // skip this report.
            if (!isBidding()) {
                reportRequestAd();
            }
            notifyRequestAdFail(model.getErrorCode(), model.getErrorMessage());
        }

        @Override
        public void onAdLoaded(PAGBannerAd ad) {
            log(" onAdLoaded ");
            if (ad == null) {
                log(" ad is null");
                if (!isBidding()) {
                    reportRequestAd();
                }
                notifyRequestAdFail(-999, "ad is null");
                return;
            }
            // A new ad replaces the held one; the old one is destroyed unless it is the same
            // instance.
            if (pagBannerAd != null && pagBannerAd != ad) {
                pagBannerAd.destroy();
            }
            pagBannerAd = ad;
            pagBannerAd.setAdInteractionCallback(new PAGBannerAdInteractionCallback() {
                @Override
                public void onAdShowed() {
                    log(" onAdShowed ");
                    notifyShowAd();
                }

                @Override
                public void onAdReturnRevenue(PAGAdEcpmInfo info) {
                    log(" onAdReturnRevenue " + info);
                    if (info == null) {
                        return;
                    }
                    // Revenue string is parsed with 0.0 as the default; a positive value such as
                    // "0.0015" is reported as is, otherwise getAdPrice is used instead.
                    double revenue = ChannelUtil.parseDouble(info.getRevenue(), 0.0);

                    if (revenue > 0) {
                        reportAdRevenue(info, revenue);
                    } else {
                        double adPrice = getAdPrice();
                        reportAdRevenue(info, adPrice);
                    }
                }

                @Override
                public void onAdShowFailed(@NonNull PAGErrorModel model) {
                    String errorMsg = "onAdShowFailed";
                    int errorCode = 0;
                    if (model != null) {
                        errorMsg = " onAdShowFailed " + model.getErrorCode() + " msg " + model.getErrorMessage();
                        errorCode = model.getErrorCode();
                    }
                    log(errorMsg);
                    notifyShowAdError(errorCode, errorMsg);
                }

                @Override
                public void onAdClicked() {
                    log(" onAdClicked ");
                    notifyClickAd();
                }

                @Override
                public void onAdDismissed() {
                    log(" onAdDismissed ");
                }
            });

            // Without revenue and ecpm info no price or source can be found, so the load is
            // treated as failed even though an ad was returned.
            PAGRevenueInfo revenueInfo = pagBannerAd.getPAGRevenueInfo();
            if (revenueInfo == null) {
                log(" revenueInfo is null");
                if (!isBidding()) {
                    reportRequestAd();
                }
                notifyRequestAdFail(-999, "revenueInfo is null");
                return;
            }
            PAGAdEcpmInfo ecpmInfo = revenueInfo.getWinEcpm();
            if (ecpmInfo == null) {
                log(" ecpmInfo is null");
                if (!isBidding()) {
                    reportRequestAd();
                }
                notifyRequestAdFail(-999, "ecpmInfo is null");
                return;
            }
            log(" onAdLoaded adSourceName " + ecpmInfo.getAdnName() + " adSourceId " + ecpmInfo.getPlacement()
                    + " ecpm " + ecpmInfo.getRevenue() + " isBiddingNetwork " + ecpmInfo.getBiddingType() + " jhID " + ecpmInfo.getAdUnit());
            log(" onAdLoaded getCpm " + ecpmInfo.getCpm() + " getCurrency " + ecpmInfo.getCurrency() + " getAdFormat " + ecpmInfo.getAdFormat() + " getPrecision " + ecpmInfo.getPrecision());

            // The winning source's placement id selects the virtual ids used for reporting.
            childPlacementId = ecpmInfo.getPlacement();
            mVirIds = BiddingIdManager.getInstance().getPangleVirIdsByUnionId(childPlacementId, jhId);
            ecpm = ChannelUtil.parseDouble(ecpmInfo.getRevenue(), 0.0);

            // Bidding passes the parsed ecpm as the bid and reports bid success; waterfall
            // notifies success without a price.
            if (isBidding()) {
                setBidPlatformId(ecpmInfo.getAdnName());

                notifyRequestAdSuccess(ecpm);

                reportUnionBidRequestSuccess(ecpm);
            } else {
                setWFPlatformId(ecpmInfo.getAdnName());

                notifyRequestAdSuccess();
            }
        }
    };

    private void setBidPlatformId(String adName) {
        // Only a "pangle" source enables canReportData. In this branch a missing mVirIds leaves
        // canReportBidding unchanged, while the other branch sets it false. Both branches fill the
        // same five report keys when ids were found.
        if (TextUtils.equals(adName, "pangle")) {
            canReportData = true;
            if (mVirIds == null) {
                return;
            }
            canReportBidding = mVirIds.bidding == 1;
            extraReportParameter.put("platformId", mVirIds.platformId);
            extraReportParameter.put("adzPlat", mVirIds.adzPlat);
            extraReportParameter.put("adIdVals", mVirIds.virId);
            extraReportParameter.put("isSubPlat", getMediationType());
            extraReportParameter.put("pPlatId", adPlatConfig.platId);
        } else {
            canReportData = false;
            if (mVirIds == null) {
                canReportBidding = false;
                return;
            }
            canReportBidding = mVirIds.bidding == 1;
            extraReportParameter.put("platformId", mVirIds.platformId);
            extraReportParameter.put("adzPlat", mVirIds.adzPlat);
            extraReportParameter.put("adIdVals", mVirIds.virId);
            extraReportParameter.put("isSubPlat", getMediationType());
            extraReportParameter.put("pPlatId", adPlatConfig.platId);
        }
    }

    private void setWFPlatformId(String adName) {
        // For a "pangle" source the request is reported whether or not virtual ids were found,
        // with the extra keys only when they were; other sources only clear canReportData and
        // report nothing here.
        if (TextUtils.equals(adName, "pangle")) {
            canReportData = true;
            if (mVirIds == null) {
                reportRequestAd();
                return;
            }
            extraReportParameter.put("platformId", mVirIds.platformId);
            extraReportParameter.put("adzPlat", mVirIds.adzPlat);
            extraReportParameter.put("adIdVals", mVirIds.virId);
            extraReportParameter.put("isSubPlat", getMediationType());
            extraReportParameter.put("pPlatId", adPlatConfig.platId);
            reportRequestAd();
        } else {
            canReportData = false;
        }
    }

    @Override
    public HashMap<String, Object> getExtraReportParameter() {
        return extraReportParameter;
    }

    //第三方sdk 广告收入
    public void reportAdRevenue(PAGAdEcpmInfo ecpmInfo, double price) {
        // !(price > 0) also rejects NaN, so only positive prices are reported.
        if (ecpmInfo == null || !(price > 0)) {
            return;
        }

        //广告收入上报
        String adSource = ecpmInfo.getAdnName();
        PurchaseReporter.PurchaseData purchaseData = new PurchaseReporter.PurchaseData(price, adPlatConfig.platId, adzConfig.adzCode, adSource);
        purchaseData.setPrecisionTypeStr(ecpmInfo.getPrecision());
        purchaseData.setRotaMessage(adzConfig.setId,adzConfig.flowGroupId,adzConfig.rotaId);
        purchaseData.setSecond_price_max(getMaxSecondPrice());
        purchaseData.setSecond_price_backup(getMaxSecondPriceBackUp());
        PurchaseReporter.getInstance().reportPangleAppPurchase(purchaseData);


        // Price is scaled by one million before formatting, e.g. 0.0015 becomes 1500; the
        // per-platform price report is sent only for a "pangle" source, the union report always.
        String adPrice = ChannelUtil.formatDouble(price * 1000000);
        if (TextUtils.equals(adSource, "pangle")) {
            reportAdvPrice(adPrice, 1);
        }

        reportUnionAdvPrice(adPrice);
    }
}
