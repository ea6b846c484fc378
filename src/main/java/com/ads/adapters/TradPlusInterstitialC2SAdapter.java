/*
 * Serves interstitials through TradPlus mediation as a client-to-server bidder. startRequestAd
 * reads the app key and pid, initialises the SDK, and then either loads a new TPInterstitial or
 * reuses a loaded one from TradPlusAdCache under the key "pid_" plus the adz key. Both paths end
 * in notifyAdLoad, which prices the ad and uses setBidPlatformId to decide what may be reported
 * and with which extra parameters. requestC2STimeOut puts a still-loading instance into that cache
 * so a later request can pick it up. isRequestingC2SInstanceAds reports a cached entry that has
 * not finished loading, and each impression triggers revenue reporting.
 */
package com.ads.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.common.common.utils.ChannelUtil;
import com.jh.report.ReportManager;
import com.jh.utils.BiddingIdManager;
import com.jh.utils.LogUtil;
import com.jh.utils.PurchaseReporter;
import com.tradplus.ads.base.bean.TPAdError;
import com.tradplus.ads.base.bean.TPAdInfo;
import com.tradplus.ads.open.interstitial.InterstitialAdListener;
import com.tradplus.ads.open.interstitial.TPInterstitial;

import java.util.HashMap;
import java.util.UUID;

import config.AdCallback;
import config.InterstitialAdzConfig;
import config.PlatformVirIds;
import listener.InterstitialCallback;

/**
 * 插屏c2s模版
 */
public class TradPlusInterstitialC2SAdapter  extends InterstitialAdapterBase {

    public static final int ADPLAT_C2S_ID = 284;
    private String mPid;
    private static final String TAG = "------Tradplus C2S Inter ";
    private TPInterstitial tpInterstitial;
    private String mediationUniqueId;//可穿透标记
    private PlatformVirIds mVirIds;
    /**
     * Stays empty unless getFloorPrice replaces the price with the floor, in which case it holds
     * that network id.
     */
    private String adNetWorkName = "";
    private String loadNetWorkName = "";
    private String childPlacementId;//具体的代码位id
    private boolean isCacheInstance;//是否从缓存中获取
    /**
     * Set only in loadAd. requestC2STimeOut caches the instance only when this is true.
     */
    private boolean isStartLoad;//是否开始轮询
    /**
     * Cleared at the start of each request. setBidPlatformId fills it, and only for non-main
     * networks.
     */
    private volatile HashMap<String, Object> extraReportParameter = new HashMap<>();

    private void log(String msg) {
        LogUtil.LogDByDebug(adPlatConfig.platId + TAG + msg);
    }

    public TradPlusInterstitialC2SAdapter(Context context, InterstitialAdzConfig interstitialConfig, AdCallback adCallback, InterstitialCallback interstitialCallback) {
        super(context, interstitialConfig, adCallback, interstitialCallback);

    }

    @Override
    public boolean isCacheRequest() {
        return false;
    }

    @Override
    protected int getMediationType() {
        return 6;
    }


    /**
     * 在这里发起广告请求
     */
    @Override
    public boolean startRequestAd() {
        // Cleared first so that sub-platform fields from an earlier request are not reported for
        // this one.
        extraReportParameter.clear();
        if (ctx == null || ((Activity) ctx).isFinishing()) {
            return false;
        }

        String adIdStr = adPlatConfig.adIdVals;
        String adId[] = adIdStr.split(",");
        // adIdVals needs at least two fields: the app key, then the pid. mPid is stored before the
        // emptiness check.
        if (adId.length < 2)
            return false;
        String appKey = adId[0];
        String pid = adId[1];
        log("appkey : " + appKey);
        log("pid : " + pid);
        mPid = pid;
        if (TextUtils.isEmpty(appKey) || TextUtils.isEmpty(pid)) {
            return false;
        }

        TradPlusSdkManager.getInstance().initSDK(ctx, appKey, new BaseSdkManager.SdkInitListener() {
            @Override
            public void onInitSucceed(Object o) {
                if (ctx == null || ((Activity) ctx).isFinishing()) {
                    return;
                }
                // Init can finish after the request has already timed out. In that case nothing is
                // loaded or reported.
                if (isTimeOut) {
                    return;
                }
                log("onInitSucceed");
                // Example: pid "p1" and an adz key "k" give the cache key "p1_k".
                // isRequestingC2SInstanceAds and requestC2STimeOut build the same key.
                String cacheKey = pid + "_" + getPlatAdzCodeAdzTypeKey();

                CachedTradPlusAd cachedTradplusAd = TradPlusAdCache.getTradplusAds(cacheKey);
                // With no cached entry, a fresh load starts. A loaded entry with an instance is
                // reused. An entry that is still loading causes neither a load nor a failure here.
                if (cachedTradplusAd == null) {
                    loadAd();
                } else if (cachedTradplusAd.isLoadAds() && cachedTradplusAd.getTpInterstitial() != null) {
                    useCachedMaterial(cacheKey, cachedTradplusAd);
                }
            }

            @Override
            public void onInitFail(Object o) {
                notifyRequestAdFail(-999, "init fail");
            }
        });

        return true;
    }

    /**
     * 填充物料
     */
    private void loadAd() {
        log("start load");
        isStartLoad = true;
        // A new instance is created for each load. The listener is attached before loadAd so that
        // load callbacks reach this adapter.
        tpInterstitial = new TPInterstitial(ctx, mPid);
        tpInterstitial.setAdListener(adListener);
        setRotaRequestTime();//记录请求时间
        reportChildBidRequest();//子平台请求日志
        reportUnionBidRequest();//聚合平台请求日志
        tpInterstitial.loadAd();//加载广告
        mediationUniqueId = UUID.randomUUID().toString();
    }

    // 使用缓存的广告
    private void useCachedMaterial(String cacheKey, CachedTradPlusAd cachedTradplusAd) {
        log("存在缓存，直接使用");
        isCacheInstance = true;
        // The entry is removed as soon as it is taken, so two requests cannot share one cached
        // instance.
        TradPlusAdCache.removeTradplusAds(cacheKey);//一加载就从缓存删除，
        // The original load's start time is copied over, so request timing reflects when the ad
        // was first requested.
        setStartRotaRequestTime(cachedTradplusAd.getStartRotaRequestTime());//同步请求时间
        tpInterstitial = cachedTradplusAd.getTpInterstitial();//从缓存中重新赋值
        tpInterstitial.setAdListener(adListener);
        // Success is reported right away using the ad info stored with the cached instance.
        notifyAdLoad(cachedTradplusAd.getAdInfo());//通知请求成功
    }



    InterstitialAdListener adListener = new InterstitialAdListener() {
        @Override
        public void onAdLoaded(TPAdInfo tpAdInfo) {
            log(" onAdLoaded ");
            notifyAdLoad(tpAdInfo);
        }

        @Override
        public void onAdClicked(TPAdInfo tpAdInfo) {
            log(" onAdClicked ");
            notifyClickAd();
        }


        @Override
        public void onAdImpression(TPAdInfo tpAdInfo) {
            log(" onAdImpression ");
            notifyShowAd();
            double ecpm = 0.0;
            // TradPlus ecpm is a string per thousand impressions, so it is divided by 1000. For
            // example, "2.5" gives 0.0025. Zero or an unparsable value falls back to getAdPrice().
            ecpm = ChannelUtil.parseDouble(tpAdInfo.ecpm, 0.0) / 1000.0;
            double price = ecpm > 0 ? ecpm : getAdPrice().doubleValue();
            reportAdRevenue(tpAdInfo, price);
        }

        @Override
        public void onAdFailed(TPAdError tpAdError) {
            String msg = " onAdLoadFailed 请求失败 code:" + tpAdError.getErrorCode() + " msg " + tpAdError.getErrorMsg();
            log(msg);
            notifyRequestAdFail(tpAdError.getErrorCode(), tpAdError.getErrorMsg());
        }

        @Override
        public void onAdClosed(TPAdInfo tpAdInfo) {
            log(" onAdClosed ");
            notifyCloseAd();
        }

        @Override
        public void onAdVideoError(TPAdInfo tpAdInfo, TPAdError tpAdError) {
            log("onAdVideoError");
            // Records whether the failing source is a main network before the show error is
            // reported.
            boolean isMain = com.jh.utils.MainNetworkUtils.isTradPlusMainNetworkNames(tpAdInfo.adSourceName);
            setShowFailMainPlat(isMain);
            //展示失败回调
            notifyShowAdError(tpAdError.getErrorCode(), tpAdError.getErrorMsg());
        }

        @Override
        public void onAdVideoEnd(TPAdInfo tpAdInfo) {
        }

        @Override
        public void onAdVideoStart(TPAdInfo tpAdInfo) {
        }

    };

    private void notifyAdLoad(TPAdInfo adInfo) {
        // Missing ad info is reported as a load failure with code -999.
        if (adInfo == null) {
            notifyRequestAdFail(-999, "");
            return;
        }

        log(" onAdLoaded adSourceName " + adInfo.adSourceName +
                " adSourceId " + adInfo.adSourceId +
                " ecpm " + adInfo.ecpm + " isBiddingNetwork " + adInfo.isBiddingNetwork);
        //聚合返回上来的会有细分平台和价格，我们在这里拿来上报
        childPlacementId = TradPlusSdkManager.getInstance().getTpPlacementId(adInfo, adzConfig.adzType);/*获取tradplus后台对应平台的代码位*/
        mVirIds = BiddingIdManager.getInstance().getTpVirIdsByUnionId(childPlacementId, mPid);//自身后台的细分平台数据

        double price = 0;
        // The price is the larger of the parsed ecpm and the child price, divided by 1000. For
        // example, ecpm "3" with a child price of 0 gives 0.003.
        price = (double) Math.max(ChannelUtil.parseDouble(adInfo.ecpm, 0.0), getChildPrice(adInfo)) / 1000;
        // At or below the floor, getFloorPrice may raise the price to floorPrice, depending on the
        // network id.
        if (price <= floorPrice){
            price = getFloorPrice(adInfo.adNetworkId,price);
        }
        loadNetWorkName = adInfo.adSourceName;
        setBidPlatformId(adInfo.adSourceName);
        notifyRequestAdSuccess(price);//请求成功
        reportUnionBidRequestSuccess(price);//上报聚合平台请求成功
    }

    private void setBidPlatformId(String adNetworkName){
        // A main network enables data reporting and adds no extra parameters. Any other network
        // disables data reporting and allows bidding reports only when mVirIds.bidding is 1. It
        // then fills the extra parameters with the virtual ids, isSubPlat 6 and the parent plat
        // id. A null mVirIds returns early with no parameters.
        boolean isMain = com.jh.utils.MainNetworkUtils.isTradPlusMainNetworkNames(adNetworkName);
        if (isMain){
            canReportData = true;
        }else {
            canReportData = false;
            if (mVirIds == null){
                canReportBidding = false;
                return;
            }else if (mVirIds.bidding == 1){
                canReportBidding = true;
            }else {
                canReportBidding = false;
            }
            extraReportParameter.put("platformId", mVirIds.platformId);
            extraReportParameter.put("adzPlat", mVirIds.adzPlat);
            extraReportParameter.put("adIdVals", mVirIds.virId);
            extraReportParameter.put("isSubPlat", 6);
            extraReportParameter.put("pPlatId", adPlatConfig.platId);
        }
    }

    @Override
    public boolean isLoaded() {
        return tpInterstitial != null && tpInterstitial.isReady();
    }

    @Override
    public void startShowAd() {
        log("startShowAd");
        // The win price, lose price and losing platform are saved under the child placement before
        // the show is posted.
        ReportManager.getInstance().saveBiddingPrice(childPlacementId, getAdPrice(), getLosePrice(), getLosePlat());
        ((Activity) ctx).runOnUiThread(new Runnable() {//在UI线程中展示插屏
            @Override
            public void run() {
                // Readiness is checked again on the UI thread, because the instance may have been
                // destroyed or replaced after startShowAd was called.
                if (tpInterstitial != null && tpInterstitial.isReady()) {
                    log(" showInterstitial ");
                    tpInterstitial.showAd((Activity) ctx,"");
                }
            }
        });
    }

    @Override
    protected PlatformVirIds getAdNetworkConfig() {
        return mVirIds;
    }

    @Override
    public String getLoadNetWorkName() {
        return loadNetWorkName;
    }

    @Override
    protected String getAdNetworkName() {
        return adNetWorkName;
    }

    @Override
    public HashMap<String, Object> getExtraReportParameter() {
        return extraReportParameter;
    }

    @Override
    public void onFinishClearCache() {
        log("onFinishClearCache");
        if (tpInterstitial != null) {
            tpInterstitial.onDestroy();
            tpInterstitial = null;
        }
    }

    /**
     * 缓存存在但尚未加载完成时返回true
     * @return
     */
    @Override
    public boolean isRequestingC2SInstanceAds() {
        // Builds the same "pid_" key as startRequestAd. Returns true only when a cache entry
        // exists and has not finished loading.
        log("isRequestingC2SInstanceAds");
        String adIdStr = adPlatConfig.adIdVals;
        String adId[] = adIdStr.split(",");
        if (adId.length < 2)
            return false;
        String pid = adId[1];
        log("pid : " + pid);
        if (TextUtils.isEmpty(pid)) {
            return false;
        }
        String cacheKey = pid + "_" + getPlatAdzCodeAdzTypeKey();
        CachedTradPlusAd tradplusAds = TradPlusAdCache.getTradplusAds(cacheKey);
        if (tradplusAds == null) {
            return false;
        }
        return !tradplusAds.isLoadAds();
    }

    private double getFloorPrice(String networkId,double childPrice){
        // Only network ids "2" and "1" are lifted to the floor. They also get a filled-value
        // report and are recorded in adNetWorkName, while any other id keeps its own price.
        if ("2".equalsIgnoreCase(networkId) || "1".equalsIgnoreCase(networkId)) {
            reportFilledValueEvent(networkId, childPlacementId,childPrice);
            adNetWorkName = networkId;
            return floorPrice;
        }
        return childPrice;
    }

    private double getChildPrice(TPAdInfo tpAdInfo) {
        // A child price is looked up only for network id "2", by its TradPlus code and mPid. Every
        // other network gets 0, so its parsed ecpm decides the max.
        if("2".equalsIgnoreCase(tpAdInfo.adNetworkId)){
            String tpCode = TradPlusSdkManager.getInstance().getTpPlacementId(tpAdInfo, adzConfig.adzType);
            return ReportManager.getInstance().getChildPrice(tpCode, mPid);
        }
        return 0;
    }

    @Override
    public void requestC2STimeOut() {
        log("requestC2STimeOut isStartLoad " + isStartLoad + " tpInterstitial " + tpInterstitial);
        // When a load started and its instance still exists at timeout, the instance is cached
        // with its start time instead of being destroyed. A later request with the same key can
        // then reuse it.
        if (isStartLoad && tpInterstitial != null){
            String cacheKey = mPid+ "_" + getPlatAdzCodeAdzTypeKey();
            CachedTradPlusAd cachedTradplusAd = new CachedTradPlusAd(cacheKey, tpInterstitial);
            cachedTradplusAd.setStartRotaRequestTime(getStartRotaRequestTime());
            TradPlusAdCache.putTradplusAds(cacheKey, cachedTradplusAd);
        }
    }

    public void reportAdRevenue(TPAdInfo tpAdInfo, double price) {
        // Written as !(price > 0), so zero, negative and NaN prices all skip reporting.
        if (tpAdInfo == null || !(price > 0)) {
            return;
        }
        String adNetworkName = tpAdInfo.adSourceName;

        PurchaseReporter.PurchaseData purchaseData = new PurchaseReporter.PurchaseData(price, adPlatConfig.platId, adzConfig.adzCode, adNetworkName);
        purchaseData.setPrecisionTypeStr(tpAdInfo.ecpmPrecision);//设置精准值
        purchaseData.setRotaMessage(adzConfig.setId,adzConfig.flowGroupId,adzConfig.rotaId);//轮询组信息
        purchaseData.setSecond_price_max(getMaxSecondPrice());
        purchaseData.setSecond_price_backup(getMaxSecondPriceBackUp());
        fillAdQualityReportContext(purchaseData);

        PurchaseReporter.getInstance().reportTradplusAppPurchase(purchaseData);

        // Converts the price to price × 1,000,000 in string form. For example, 0.0025 becomes
        // 2500.
        String util = ChannelUtil.objectToString(price * 1000000);
        // Main networks report through reportAdvPrice and "Max" gets no child report. Any other
        // network reports by its child placement and mPid, and the union report below always runs.
        if (com.jh.utils.MainNetworkUtils.isTradPlusMainNetworkNames(adNetworkName)) {
            reportAdvPrice(util, 1);
        } else if (TextUtils.equals(adNetworkName, "Max")) {
            //Max不单独上报子平台价格
        } else {
            String childPlacementId = TradPlusSdkManager.getInstance().getTpPlacementId(tpAdInfo, adzConfig.adzType);/*获取tradplus后台对应平台的代码位*/
            ReportManager.getInstance().reportPrice(childPlacementId,
                    util, mPid);
        }
        //聚合上报
        reportUnionAdvPrice(util);

    }

}
