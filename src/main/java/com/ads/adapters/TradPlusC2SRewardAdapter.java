/*
 * Adapts a TradPlus rewarded-video unit to the base interstitial flow. startRequestAd reads an
 * "appKey,pid" pair, initializes the SDK, then either loads a fresh TPReward or takes over one
 * parked in TradplusAdsCache under the pid plus adz key. When a C2S request times out after
 * loading has started, requestC2STimeOut parks the still-loading TPReward in that cache so a later
 * request can reuse it. rewardAdListener turns SDK load, show, click and reward callbacks into
 * base-class notifications. Prices are derived from the per-thousand ecpm and reported through
 * ReportManager and PurchaseReporter.
 */
package com.ads.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.common.common.utils.ChannelUtil;
import com.jh.report.ReportManager;
import com.jh.utils.BiddingIdManager;
import com.jh.utils.LogUtil;
import com.jh.utils.MainNetworkUtils;
import com.jh.utils.PurchaseReporter;
import com.tradplus.ads.base.bean.TPAdError;
import com.tradplus.ads.base.bean.TPAdInfo;
import com.tradplus.ads.open.reward.RewardAdListener;
import com.tradplus.ads.open.reward.TPReward;

import java.util.HashMap;
import java.util.UUID;

import com.ads.adapters.AdRequestInfo;
import com.ads.adapters.PlatformConfig;
import com.ads.adapters.VirIdsInfo;
import com.ads.adapters.AdStatusListener;

/**
 * 激励视频广告的
 *
 */
public class TradPlusC2SRewardAdapter extends BaseInterstitialAdapter {
    private static final String TAG = "------Tradplus C2S Video ";
    public static final int ADPLAT_C2S_ID = 284;
    /**
     * Set to true when the current TPReward was taken over from the cache instead of being loaded
     * fresh.
     */
    private boolean isCacheInstance;

    /**
     * Returned by getAdNetworkName. Only getFloorPrice sets it, to "1" or "2", when the floor
     * price replaces the bid; otherwise it stays empty.
     */
    private String adNetWorkName = "";

    /**
     * Second entry of adIdVals. It is the TPReward placement id and the prefix of the cache key.
     */
    private String mPid;
    /**网盟平台广告ID相关信息*/
    private VirIdsInfo mVirIds;

    /**
     * 具体一层广告平台的objId
     */
    private String childPlacementId;

    /**
     * 实际加载成功对应的网盟平台标识
     */
    private String loadNetWorkName = "";

    /**
     * 是否启动加载过广告
     */
    private boolean isStartLoad;
    /**
     激励视频
     */
    private TPReward tpReward;

    /**
     * A new random UUID is assigned after each fresh loadAd call.
     */
    private String mediationUniqueId;

    /**
     * Cleared at the start of every request and filled by setBidPlatformId only when a non-main
     * network won and virtual ids were found.
     */
    private volatile HashMap<String, Object> extraReportParameter = new HashMap<>();

    public TradPlusC2SRewardAdapter(Context ctx, PlatformConfig platformConfig, AdRequestInfo adRequestInfo, AdStatusListener adListener) {
        super(ctx, platformConfig, adRequestInfo, adListener);

    }

    @Override
    protected String getAdNetworkName() {
        return adNetWorkName;
    }

    @Override
    public boolean isLoaded() {
        // A cached instance that is ready counts as loaded too; after onFinishClearCache this is
        // false.
        return tpReward != null && tpReward.isReady();
    }

    @Override
    public boolean isCacheRequest() {
        return false;
    }

    /**
     * 如果有C2S正在请求广告
     */
    @Override
    public boolean isRequestingC2SInstanceAds() {
        // True only when a cache entry exists for this pid and adz whose ad has not finished
        // loading, meaning an earlier timed-out request is still in flight. Example: adIdVals
        // "k,123" gives key "123_" plus the adz key; an entry with isLoadAds false returns true.
        log("isRequestingC2SInstanceAds ");
        String[] adIdVals = adPlatConfig.adIdVals.split(",");
        if (adIdVals.length < 2) {
            return false;
        }

        String pid = adIdVals[1];
        log("pid : " + pid);

        if (TextUtils.isEmpty(pid)) {
            return false;
        }

        // The cache key is pid plus the adz key.
        TradPlusAdCache tradPlusAdCache = TradplusAdsCache.getTradplusAds(pid + "_" + getPlatAdzCodeAdzTypeKey());
        if (tradPlusAdCache == null) {
            return false;
        }

        return !tradPlusAdCache.isLoadAds();

    }

    @Override
    public boolean startRequestAd() {
        // Drops parameters from the previous fill so a stale platformId is not reported for this
        // one.
        extraReportParameter.clear();
        // ctx is cast to Activity, so it must be an Activity or this throws ClassCastException.
        if (ctx == null || ((Activity) ctx).isFinishing()) {
            return false;
        }

        // adIdVals is expected as "appKey,pid"; fewer than two parts means no request.
        String[] adIdVals = adPlatConfig.adIdVals.split(",");
        if (adIdVals.length < 2) {
            return false;
        }
        String appKey = adIdVals[0];
        String pid = adIdVals[1];

        log("appkey : " + appKey);
        log("pid : " + pid);

        mPid = pid;
        if (TextUtils.isEmpty(appKey) || TextUtils.isEmpty(pid)) {
            return false;
        }

        // Initialization is asynchronous. Returning true only means the request started; success
        // or failure arrives through the callbacks.
        AdSdkManager.getInstance().initSDK(ctx, appKey, new BaseSdkManager.InitCallback2() {
            @Override
            public void onInitSucceed(Object o) {
                if (ctx == null || ((Activity) ctx).isFinishing()) {
                    return;
                }
                // Once the base class has flagged a timeout, nothing is loaded.
                if (isTimeOut) {
                    // 广告已经超时
                    return;
                }
                log("onInitSucceed");
                String key = pid + "_" + getPlatAdzCodeAdzTypeKey();
                TradPlusAdCache tradPlusAdCache = TradplusAdsCache.getTradplusAds(key);

                // With no cache entry a fresh load starts. A cached entry that is not loaded yet,
                // or has no TPReward, produces no notification from this callback.
                if (tradPlusAdCache == null) {
                    loadAd();
                } else {
                    if (tradPlusAdCache.isLoadAds() && tradPlusAdCache.getTpReward() != null) {
                        useCachedMaterial(key, tradPlusAdCache);
                    }
                }
            }

            @Override
            public void onInitFail(Object o) {
                // Initialization failure is reported with the generic code -999.
                notifyRequestAdFail(-999, "init fail");
            }
        });

        return true;
    }

    /**
     * The listener is attached before loadAd so no callback is missed. isStartLoad tells
     * requestC2STimeOut there is an in-flight TPReward worth parking.
     */
    private void loadAd() {
        log("start load");
        isStartLoad = true;
        tpReward = new TPReward(ctx, mPid);
        tpReward.setAdListener(rewardAdListener);
        setRotaRequestTime();
        reportChildBidRequest();
        reportUnionBidRequest();
        tpReward.loadAd();
        mediationUniqueId = UUID.randomUUID().toString();
    }

    /**
     * Removes the entry first so a cached ad is consumed only once. It restores the original rota
     * start time and rebinds the listener to this adapter, so the parked ad's callbacks now reach
     * this instance.
     */
    private void useCachedMaterial(String key, TradPlusAdCache tradPlusAdCache) {
        log("存在缓存，直接使用");
        isCacheInstance = true;
        TradplusAdsCache.removeTradplusAds(key);
        setStartRotaRequestTime(tradPlusAdCache.getStartRotaRequestTime());
        tpReward = tradPlusAdCache.getTpReward();
        tpReward.setAdListener(rewardAdListener);
        notifyAdLoad(tradPlusAdCache.getAdInfo());
    }

    @Override
    public void requestC2STimeOut() {
        log("requestC2STimeOut isStartLoad " + isStartLoad + " tpReward " + tpReward);
        if (isStartLoad && tpReward != null) {
            String key = mPid + "_" + getPlatAdzCodeAdzTypeKey();
            TradPlusAdCache tpRewardAdCache = new TradPlusAdCache(key, tpReward);
            tpRewardAdCache.setStartRotaRequestTime(getStartRotaRequestTime());
            TradplusAdsCache.putTradplusAds(key, tpRewardAdCache);
        }
    }

    @Override
    public void startShowAd() {
        log(" showAd ");
        // The bidding prices are saved before the ad is shown.
        ReportManager.getInstance().saveBiddingPrice(childPlacementId, getAdPrice(), getLosePrice(), getLosePlat());
        ((Activity) ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Readiness is checked again on the UI thread because the ad may no longer be
                // ready when the runnable runs.
                if (tpReward != null && tpReward.isReady()) {
                    tpReward.showAd((Activity) ctx, "");
                }
            }
        });
    }

    @Override
    public void onFinishClearCache() {
        log("onFinishClearCache");
        // Destroys and drops the TPReward, so isLoaded returns false afterwards.
        if (tpReward != null) {
            tpReward.onDestroy();
            tpReward = null;
        }

    }

    /**
     * 激励视频广告回调
     */
    RewardAdListener rewardAdListener = new RewardAdListener() {

        @Override
        public void onAdImpression(TPAdInfo tpAdInfo) {
            log(" onAdImpression");
            notifyVideoStarted();
            // ecpm is a per-thousand string parsed with default 0, for example "1500" gives 1.5. A
            // non-positive result falls back to the price from the bid.
            double ecpm = ChannelUtil.parseDouble(tpAdInfo.ecpm, 0.0) / 1000d;
            double adPrice = 0;
            if (ecpm > 0) {
                adPrice = ecpm;
            } else {
                adPrice = getAdPrice();
            }
            reportAdRevenue(tpAdInfo, adPrice);
        }

        @Override
        public void onAdLoaded(TPAdInfo tpAdInfo) {
            log(" onAdLoaded ");
            notifyAdLoad(tpAdInfo);
        }

        @Override
        public void onAdFailed(TPAdError tpAdError) {
            String error = " onAdLoadFailed 请求失败 code:" + tpAdError.getErrorCode() + " msg " + tpAdError.getErrorMsg();
            log(error);
            notifyRequestAdFail(tpAdError.getErrorCode(), tpAdError.getErrorMsg());
        }

        @Override
        public void onAdVideoStart(TPAdInfo tpAdInfo) {

        }

        @Override
        public void onAdVideoEnd(TPAdInfo tpAdInfo) {

        }

        @Override
        public void onAdClicked(TPAdInfo tpAdInfo) {
            log(" onAdClicked");
            notifyClickAd();
        }

        @Override
        public void onAdReward(TPAdInfo tpAdInfo) {
            log(" onAdRewarded");
            // The reward and completion notifications are both sent from the reward callback.
            notifyVideoRewarded("");
            notifyVideoCompleted();
        }

        @Override
        public void onAdClosed(TPAdInfo tpAdInfo) {
            log(" onAdClosed");
            notifyCloseVideoAd();
        }

        @Override
        public void onAdVideoError(TPAdInfo tpAdInfo, TPAdError tpAdError) {
            log(" onAdVideoError");
            // Records whether the failing source is a main network before the show error is passed
            // on.
            setShowFailMainPlat(MainNetworkUtils.isTradPlusMainNetworkNames(tpAdInfo.adSourceName));
            notifyShowAdError(tpAdError.getErrorCode(), tpAdError.getErrorMsg());
        }
    };

    /**
     * A null info is reported as a load failure. Price is max(ecpm, child price)/1000: ecpm "800"
     * and child price 1200 give 1.2. A price at or below floorPrice may be replaced by
     * getFloorPrice.
     */
    private void notifyAdLoad(TPAdInfo tpAdInfo) {
        if (tpAdInfo == null) {
            notifyRequestAdFail(-999, "");
        } else {
            String cpt_name = tpAdInfo.adSourceName;
            String id = tpAdInfo.adSourceId;
            boolean isBiddingNetwork = tpAdInfo.isBiddingNetwork;

            log(" onAdLoaded adSourceName " + cpt_name + " adSourceId "
                    + id + " ecpm " + tpAdInfo.ecpm + " isBiddingNetwork " + isBiddingNetwork);

            childPlacementId = AdSdkManager.getInstance().getTpPlacementId(tpAdInfo, adzConfig.adzType);
            mVirIds = BiddingIdManager.getInstance().getTpVirIdsByUnionId(childPlacementId, mPid);
            double adPrice = Math.max(ChannelUtil.parseDouble(tpAdInfo.ecpm, 0.0), getChildPrice(tpAdInfo)) / 1000d;
            if (adPrice <= floorPrice) {
                adPrice = getFloorPrice(tpAdInfo.adNetworkId, adPrice);
            }

            // mVirIds must be set, as above, before setBidPlatformId runs, because it decides the
            // bidding flag and the extra parameters from it.
            loadNetWorkName = tpAdInfo.adSourceName;
            setBidPlatformId(loadNetWorkName);
            notifyRequestAdSuccess(adPrice);
            reportUnionBidRequestSuccess(adPrice);
        }

    }

    /**
     * Main networks only enable canReportData and leave canReportBidding unchanged. Other networks
     * disable canReportData and enable canReportBidding only when mVirIds.bidding is 1. The extra
     * parameters are filled only when mVirIds is non-null, with isSubPlat matching
     * getMediationType.
     */
    private void setBidPlatformId(String adSourceName) {
        if (MainNetworkUtils.isTradPlusMainNetworkNames(adSourceName)) {
            canReportData = true;
        } else {
            canReportData = false;
            if (null == mVirIds) {
                canReportBidding = false;
            } else {
                if (1 == mVirIds.bidding) {
                    canReportBidding = true;
                } else {
                    canReportBidding = false;
                }

                extraReportParameter.put("platformId", mVirIds.platformId);
                extraReportParameter.put("adzPlat", mVirIds.adzPlat);
                extraReportParameter.put("adIdVals", mVirIds.virId);
                extraReportParameter.put("isSubPlat", 6);
                extraReportParameter.put("pPlatId", adPlatConfig.platId);
            }
        }
    }


    @Override
    protected int getMediationType() {
        // Same value as the isSubPlat entry put into extraReportParameter.
        return 6;
    }

    @Override
    protected VirIdsInfo getAdNetworkConfig() {
        return mVirIds;
    }

    @Override
    public HashMap<String, Object> getExtraReportParameter() {
        return extraReportParameter;
    }

    @Override
    public String getLoadNetWorkName() {
        return loadNetWorkName;
    }

    /**
     * Only network ids "1" and "2" are raised to the floor; that case also reports a filled-value
     * event and stores the id in adNetWorkName. Other ids keep their lower price.
     */
    private double getFloorPrice(String networkFirmId, double adPrice) {
        if ("2".equalsIgnoreCase(networkFirmId) || "1".equalsIgnoreCase(networkFirmId)) {
            reportFilledValueEvent(networkFirmId, childPlacementId, adPrice);
            adNetWorkName = networkFirmId;
            return floorPrice;
        }

        return adPrice;
    }

    /**
     * Only network id "2" looks up a stored child price by placement id and pid. Every other id
     * yields 0, so the max in notifyAdLoad falls back to ecpm.
     */
    private double getChildPrice(TPAdInfo tpAdInfo) {
        double ecpm;
        if ("2".equalsIgnoreCase(tpAdInfo.adNetworkId)) {
            String placementId = AdSdkManager.getInstance().getTpPlacementId(tpAdInfo, adzConfig.adzType);
            ecpm = ReportManager.getInstance().getChildPrice(placementId, mPid);
        } else {
            ecpm = 0;
        }
        return ecpm;
    }

    private void log(String msg) {
        LogUtil.LogDByDebug(adPlatConfig.platId + TAG + msg);
    }

    /**
     * Skipped when info is null or the price is not positive. The value sent is the price times
     * one million (1.5 gives 1.5e6). Main networks go through reportAdvPrice, other networks
     * except "Max" through reportPrice per placement, and the union price is always reported.
     */
    public void reportAdRevenue(TPAdInfo adInfo, double adPrice) {
        if (null != adInfo && adPrice > 0) {
            String networkName = adInfo.adSourceName;
            PurchaseReporter.PurchaseData purchaseData = new PurchaseReporter.PurchaseData(adPrice, adPlatConfig.platId, adzConfig.adzCode, networkName);
            purchaseData.setPrecisionTypeStr(adInfo.ecpmPrecision);
            purchaseData.setRotaMessage(adzConfig.setId,adzConfig.flowGroupId,adzConfig.rotaId);
            purchaseData.setSecond_price_max(getMaxSecondPrice());
            purchaseData.setSecond_price_backup(getMaxSecondPriceBackUp());
            fillAdQualityReportContext(purchaseData);
            PurchaseReporter.getInstance().reportTradplusAppPurchase(purchaseData);
            String value = ChannelUtil.doubleToString(adPrice * 1000000);  //广告价值
            if (MainNetworkUtils.isTradPlusMainNetworkNames(networkName)) {
                reportAdvPrice(value, 1);
            } else {
                if(!TextUtils.equals(networkName,"Max")){
                    String objId = AdSdkManager.getInstance().getTpPlacementId(adInfo, adzConfig.adzType);
                    ReportManager.getInstance().reportPrice(objId, value, mPid);
                }
            }
            reportUnionAdvPrice(value);
        }
    }
}
