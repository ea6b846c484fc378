/*
 * Loads and shows one Pangle interstitial ad, either in waterfall mode or in client-side bidding
 * mode as chosen by isBidding(). startRequestAd reads the app key and placement id from config,
 * waits for the Pangle SDK to start, resets per-load state and starts the load. The load callback
 * checks that the ad, its revenue info and its winning eCPM are present, applies the waterfall
 * price floor, then maps the winning child placement to virtual report ids. Those ids go into
 * extraReportParameter, which the base class reads back. Later show, click, close and revenue
 * events from the ad are forwarded to the base-class notify and report methods.
 */
package com.ads.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAd;
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAdInteractionCallback;
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAdLoadCallback;
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialRequest;
import com.bytedance.sdk.openadsdk.api.model.PAGAdEcpmInfo;
import com.bytedance.sdk.openadsdk.api.model.PAGErrorModel;
import com.bytedance.sdk.openadsdk.api.model.PAGRevenueInfo;
import com.common.common.utils.ChannelUtil;
import com.jh.utils.BiddingIdManager;
import com.jh.utils.LogUtil;
import com.jh.utils.PurchaseReporter;

import java.util.HashMap;

import callbacks.Listener;
import models.AdCallback;
import models.AdConfig;
import models.PlatformVirIds;

public class PangleInterstitialAdapter extends InterstitialAdapterBase {
    public static final int ADPLAT_ID = 393;//pangle平台标识
    public static final int ADPLAT_C2S_ID = 439;
    /**
     * Set only by a successful load and cleared by onFinishClearCache; isLoaded and startShowAd
     * both read it.
     */
    private PAGInterstitialAd pagInterstitialAd;
    /**
     * Parsed from the winning eCPM revenue of the latest load, with 0 as the fallback; reset to 0
     * before every new load.
     */
    private double ecpm = 0;
    private String jhId;

    /**
     * Virtual report ids for the child placement that won the latest load; null until a load
     * succeeds and when no mapping exists.
     */
    private PlatformVirIds mVirIds = null;
    private String childPlacementId;
    /**
     * The same map instance is reused across loads and handed out by getExtraReportParameter, so
     * its contents always belong to the latest load.
     */
    private volatile HashMap<String, Object> extraReportParameter = new HashMap<>();

    public PangleInterstitialAdapter(Context context, AdConfig adzCfg, AdCallback adCallback, Listener adapterListener) {
        super(context, adzCfg, adCallback, adapterListener);
    }

    /**
     * Returns true once SDK start-up has been requested, not once an ad is loaded; the outcome
     * arrives later through notifyRequestAdSuccess or notifyRequestAdFail.
     */
    @Override
    public boolean startRequestAd() {
        log(" 广告开始");
        String adIdVals = adPlatConfig.adIdVals;
        // Expects "appKey,placementId". Java drops trailing empty parts, so "key," gives one part
        // and returns false, while ",pid" gives two parts and fails the empty check below.
        String[] splits = adIdVals.split(",");
        if (splits.length < 2) {
            return false;
        }
        String appKey = splits[0];
        String pid = splits[1];
        log("appkey : " + appKey);
        log("pid : " + pid);
        if (TextUtils.isEmpty(appKey) || TextUtils.isEmpty(pid) || this.ctx == null || ((Activity) this.ctx).isFinishing()) {
            return false;
        }

        PangleSdkManager.getInstance().initSDK(ctx, appKey, new SdkManager.SdkInitListener() {
            // Runs after the SDK reports it is ready; the load and its request reports only start
            // from here.
            @Override
            public void onInitSucceed(Object result) {
                log("start load");

                // State from the previous load is cleared first, so a stale price or stale report
                // ids never reach the new result.
                extraReportParameter.clear();
                ecpm = 0;
                jhId = pid;
                mVirIds = null;
                PAGInterstitialRequest request = new PAGInterstitialRequest(ctx);
                PAGInterstitialAd.loadAd(pid, request, loadListener);
                // Bidding reports the request to both child and union at once; waterfall only
                // reports the union request here and reports the ad request later, once the
                // outcome is known.
                if (isBidding()) {
                    reportChildBidRequest();
                    reportUnionBidRequest();
                } else {
                    reportUnionRequest();
                }
                setRotaRequestTime();
            }

            @Override
            public void onInitFail(Object error) {
                notifyRequestAdFail(-999, "init fail");
            }
        });
        return true;
    }

    /**
     * Shared by every load this adapter starts. Each callback returns early after a timeout or
     * once the activity is finishing, so late results are dropped.
     */
    private PAGInterstitialAdLoadCallback loadListener = new PAGInterstitialAdLoadCallback() {
        @Override
        public void onError(@NonNull PAGErrorModel error) {
            if (isTimeOut || ctx == null || ((Activity) ctx).isFinishing()) {
                return;
            }
            String msg = "onError";
            if (error != null) {
                msg = " onAdLoadFailed 请求失败 code:" + error.getErrorCode() + " msg " + error.getErrorMessage();
            }
            log(msg);
            // In waterfall mode the deferred ad-request report is sent on every failure path
            // before the failure is notified.
            if (!isBidding()) {
                reportRequestAd();
            }
            notifyRequestAdFail(error.getErrorCode(), error.getErrorMessage());
        }

        @Override
        public void onAdLoaded(PAGInterstitialAd ad) {
            if (isTimeOut || ctx == null || ((Activity) ctx).isFinishing()) {
                return;
            }
            log(" onAdLoaded ");
            if (ad == null) {
                log(" ad is null");
                if (!isBidding()) {
                    reportRequestAd();
                }
                notifyRequestAdFail(-999, "ad is null");
                return;
            }
            // The interaction callback is attached before the revenue checks, so it stays on the
            // ad even when the load is then rejected.
            pagInterstitialAd = ad;
            pagInterstitialAd.setAdInteractionCallback(new PAGInterstitialAdInteractionCallback() {
                @Override
                public void onAdShowed() {
                    log(" onAdShowed ");
                    notifyShowAd();
                }

                @Override
                public void onAdShowFailed(@NonNull PAGErrorModel error) {
                    int errorCode = 0;
                    String errorMessage = "onAdShowFailed";
                    if (error != null) {
                        errorCode = error.getErrorCode();
                        errorMessage = " onAdShowFailed " + error.getErrorCode() + " msg " + error.getErrorMessage();
                    }
                    log(errorMessage);
                    notifyShowAdError(errorCode, errorMessage);
                }

                @Override
                public void onAdClicked() {
                    log("onAdClicked");
                    notifyClickAd();
                }

                @Override
                public void onAdDismissed() {
                    log("onAdDismissed");
                    notifyCloseAd();
                }

                @Override
                public void onAdReturnRevenue(PAGAdEcpmInfo info) {
                    log(" onAdReturnRevenue " + info);
                    if (info == null) {
                        return;
                    }
                    // The `!(x > 0)` test also catches NaN. A missing, zero or unparseable revenue
                    // falls back to getAdPrice.
                    double ecmpPrice = ChannelUtil.toDouble(info.getRevenue(), 0);

                    if (!(ecmpPrice > 0)) {
                        ecmpPrice = getAdPrice();
                    }
                    reportAdRevenue(info, ecmpPrice);
                }
            });

            // A loaded ad without revenue info or a winning eCPM is treated as a failed load,
            // because the price and the report ids both come from it.
            PAGRevenueInfo revenueInfo = pagInterstitialAd.getPAGRevenueInfo();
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
            log(" onAdLoaded adSourceName " + ecpmInfo.getAdnName() + " adSourceId " + ecpmInfo.getPlacement() + " ecpm " + ecpmInfo.getRevenue() + " isBiddingNetwork " + ecpmInfo.getBiddingType() + " jhID " + ecpmInfo.getAdUnit());
            log(" onAdLoaded getCpm " + ecpmInfo.getCpm() + " getCurrency " + ecpmInfo.getCurrency() + " getAdFormat " + ecpmInfo.getAdFormat() + " getPrecision " + ecpmInfo.getPrecision());

            ecpm = ChannelUtil.toDouble(ecpmInfo.getRevenue(), 0);

            // Only waterfall loads are filtered. Example: with a floor of 2.0 and an eCPM of 1.5,
            // the load fails only when reqOpzRule is 777 and ensure is not 1; otherwise it still
            // succeeds.
            if (!isBidding() && (ecpm < getBidOrWfFloorPrice())) {//ecpm小于阈值才拦截
                if (adzConfig.reqOpzRule == 777) {
                    if (adPlatConfig.ensure != 1) {
                        reportRequestAd();
                        notifyRequestAdFail(-999, " ecpmInfo below price ");
                        return;
                    }
                }
            }

            childPlacementId = ecpmInfo.getPlacement();
            // The winning child placement together with the requested placement id (jhId) selects
            // the virtual ids used in later reports.
            mVirIds = BiddingIdManager.getInstance().getPangleVirIdsByUnionId(childPlacementId, jhId);
            if (isBidding()) {//bidding
                setBidPlatformId(ecpmInfo.getAdnName());//设置上报数据
                // Bidding passes the eCPM as the bid price, while waterfall success carries no
                // price.
                notifyRequestAdSuccess(ecpm);
                reportUnionBidRequestSuccess(ecpm);
            } else {//非bidding
                setWFPlatformId(ecpmInfo.getAdnName());//设置上报数据
                notifyRequestAdSuccess();
            }
        }

    };

    /**
     * canReportData is true only when the winning network is "pangle". canReportBidding follows
     * mVirIds.bidding == 1, and both branches fill the same report fields. With no ids, the pangle
     * branch leaves canReportBidding as it was, while the other branch sets it to false.
     */
    private void setBidPlatformId(String adnName) {//bidding上报数据
        if (TextUtils.equals(adnName, "pangle")) {
            canReportData = true;
            if (mVirIds == null) {
                return;
            }
            if (mVirIds.bidding == 1) {
                canReportBidding = true;
            } else {
                canReportBidding = false;
            }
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
            if (mVirIds.bidding == 1) {
                canReportBidding = true;
            } else {
                canReportBidding = false;
            }
            extraReportParameter.put("platformId", mVirIds.platformId);
            extraReportParameter.put("adzPlat", mVirIds.adzPlat);
            extraReportParameter.put("adIdVals", mVirIds.virId);
            extraReportParameter.put("isSubPlat", getMediationType());
            extraReportParameter.put("pPlatId", adPlatConfig.platId);
        }
    }

    /**
     * Only the "pangle" branch sends reportRequestAd here, either with or without the extra report
     * fields; for other networks it only clears canReportData.
     */
    private void setWFPlatformId(String adnName) {//只设置瀑布流上报数据
        if (TextUtils.equals(adnName, "pangle")) {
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
    protected int getMediationType() {
        return 581;
    }

    @Override
    public double getSDKPrice() {
        // Negative values are reported as 0.
        return ecpm > 0 ? ecpm : 0;
    }

    @Override
    public boolean isLoaded() {
        // A kept reference alone is not enough; the SDK must also report the ad as ready.
        if (pagInterstitialAd != null && pagInterstitialAd.isReady()) {
            return true;
        }
        return false;
    }

    @Override
    public void startShowAd() {
        log(" startShowAd");
        if (this.ctx == null || ((Activity) this.ctx).isFinishing()) {
            return;
        }
        ((Activity) this.ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Readiness is checked again on the UI thread, because the ad may be cleared or
                // expire between posting the task and running it.
                if (pagInterstitialAd != null && pagInterstitialAd.isReady()) {
                    log(" showInterstitial ");
                    pagInterstitialAd.show((Activity) ctx);
                }
            }
        });
    }

    @Override
    public boolean isCacheRequest() {
        return false;
    }

    @Override
    public void onFinishClearCache() {
        log("onFinishClearCache");
        if (pagInterstitialAd != null) {
            pagInterstitialAd = null;
        }
    }

    @Override
    public HashMap<String, Object> getExtraReportParameter() {
        return extraReportParameter;
    }

    /**
     * Skips null info and non-positive or NaN prices. It builds the purchase record with the
     * rotation and second-price context, then sends the price reports.
     */
    public void reportAdRevenue(PAGAdEcpmInfo info, double ecmpPrice) {
        if (info == null || !(ecmpPrice > 0)) {
            return;
        }
        String adFormat = info.getAdnName();
        PurchaseReporter.PurchaseData purchaseData = new PurchaseReporter.PurchaseData(ecmpPrice, adPlatConfig.platId, adzConfig.adzCode, adFormat);
        purchaseData.setPrecisionTypeStr(info.getPrecision());
        purchaseData.setRotaMessage(adzConfig.setId, adzConfig.flowGroupId, adzConfig.rotaId);
        purchaseData.setSecond_price_max(getMaxSecondPrice());
        purchaseData.setSecond_price_backup(getMaxSecondPriceBackUp());
        fillAdQualityReportContext(purchaseData);

        PurchaseReporter.getInstance().reportPangleAppPurchase(purchaseData);

        // The price is scaled by 1,000,000 before formatting, for example 0.0025 becomes 2500.
        String eprice = ChannelUtil.doubleToString(ecmpPrice * 1000000);
        // The advertiser price is reported only when the revenue came from the "pangle" network;
        // the union price is always reported.
        if (TextUtils.equals(adFormat, "pangle")) {
            reportAdvPrice(eprice, 1);
        }
        reportUnionAdvPrice(eprice);
    }

    /**
     * The tag changes with bidding mode so that waterfall and C2S logs can be told apart.
     */
    private void log(String msg) {
        String tag = "------PangleJH Inter ";
        if (isBidding()) {
            tag = "------PangleJH C2S Inter ";
        }
        LogUtil.LogDByDebug(adPlatConfig.platId + tag + msg);
    }
}
