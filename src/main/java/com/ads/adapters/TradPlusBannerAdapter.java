/*
 * Loads and shows a TradPlus banner in either waterfall or bidding mode, as chosen by isBidding.
 * startRequestAd splits the config into an app key and a placement id, makes sure the SDK is
 * initialised, and then creates a TPBanner and loads it. When the ad loads, onAdLoaded works out a
 * per-unit price from the ad info and the child price, may replace it with the floor through
 * getFloorPrice, and sets the reporting flags through setBidPlatformId or setWFPlatformId before
 * notifying success. startShowAd attaches the banner, and onAdImpression reports revenue through
 * reportAdRevenue. ecpm, adNetWorkName, childPlacementId, mVirIds and extraReportParameter are
 * shared across these steps and reset or overwritten on each request.
 */
package com.ads.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.common.common.utils.ChannelUtil;
import com.jh.report.ReportManager;
import com.jh.utils.BiddingIdManager;
import com.jh.utils.LogUtil;
import com.jh.utils.MainNetworkUtils;
import com.jh.utils.PurchaseReporter;
import com.jh.utils.PurchaseReporter.PurchaseData;
import com.tradplus.ads.base.bean.TPAdError;
import com.tradplus.ads.base.bean.TPAdInfo;
import com.tradplus.ads.open.banner.BannerAdListener;
import com.tradplus.ads.open.banner.TPBanner;

import java.util.HashMap;

import config.AdPlatConfig;
import com.ads.adapters.AdRequestInfo;
import com.ads.adapters.VirIdsInfo;
import listener.AdCallback;

public class TradPlusBannerAdapter extends BannerAdapterBase{

    public static final int ADPLAT_C2S_ID = 284;
	public static final int ADPLAT_ID = 744;
	private TPBanner tpBanner;
	private String mPid;
	private VirIdsInfo mVirIds;
    /**
     * Cleared on each request and set only by getFloorPrice for network ids "2" and "1";
     * getAdNetworkName returns it.
     */
    private String adNetWorkName = "";
    /**
     * Price per impression, i.e. the SDK ecpm divided by 1000; getSDKPrice returns it clamped to
     * zero or more.
     */
    private double ecpm = 0.0;
    private String childPlacementId;
    /**
     * Cleared on each request and filled by setBidPlatformId only for non-main networks;
     * getExtraReportParameter hands out this live map itself.
     */
    private volatile HashMap<String, Object> extraReportParameter = new HashMap<>();
    public TradPlusBannerAdapter(ViewGroup viewGroup, Context context, AdPlatConfig adPlatConfig, AdRequestInfo adRequestInfo, AdCallback adCallback) {
        super(viewGroup, context, adPlatConfig, adRequestInfo, adCallback);
    }

    private void log(String msg){
        LogUtil.LogDByDebug((isBidding()?(adPlatConfig.platId+"------Tradplus C2S Banner "):(adPlatConfig.platId+"------Tradplus Banner ")) + msg);
    }

    @Override
    public boolean isCacheRequest() {
        return false;
    }
    @Override
    public boolean startRequestAd() {
        log(" 广告开始");
        extraReportParameter.clear();
        // Index 0 is the app key and index 1 the placement id; any further entries are ignored.
        String[] str = adPlatConfig.adIdVals.split(",");
        if (str.length < 2) {
            return false;
        }

        String appKey = str[0];
        String pid = str[1];

        log("appkey : " + appKey);
        log("pid : " + pid );
        mPid = pid;
        if (TextUtils.isEmpty(appKey) || TextUtils.isEmpty(pid)) {
            return false;
        }
        if (ctx == null || ((Activity) ctx).isFinishing()) {
            return false;
        }

        // When the SDK is not ready this call only starts init and fails the request; a later call
        // can load once init is done.
        if(!TradPlusSdkManager.getInstance().isInit()) {
        	TradPlusSdkManager.getInstance().initSDK(ctx, appKey, null);
            return false;
        }
        log("start load");
        // These are reset before loading so that values from an earlier load are not reported for
        // this one.
        adNetWorkName = "";
        ecpm = 0.0;
        tpBanner = new TPBanner((Activity) ctx);
        tpBanner.setAdListener(new BannerAdListener() {
            @Override
            public void onAdLoaded(TPAdInfo adInfo) {
                // A load without ad info is treated as a failure with code -999.
                if(adInfo == null){
                    notifyRequestAdFail(-999,"");
                    return;
                }
                log(" onAdLoaded adSourceName " + adInfo.adSourceName + " adSourceId " + adInfo.adSourceId  + " ecpm " + adInfo.ecpm + " isBiddingNetwork "+adInfo.isBiddingNetwork);
				childPlacementId =TradPlusSdkManager.getInstance().getTpPlacementId(adInfo,adzConfig.adzType);
				mVirIds = BiddingIdManager.getInstance().getTpVirIdsByUnionId(childPlacementId, pid);
                // The larger of the SDK ecpm (0 if it cannot be parsed) and the child price is
                // used. For example, ecpm "2.5" with child price 0 gives 2.5, so ecpm becomes
                // 0.0025.
                double adPrice = Math.max(ChannelUtil.parseDoubleOrDefault(adInfo.ecpm, 0), getChildPrice(adInfo));
                ecpm = adPrice  / 1000;
                if(isBidding()) {
                    // At or below the bidding floor, getFloorPrice may raise the price: floor
                    // 0.003, ecpm 0.0025 and network id "1" give 0.003, while other ids keep
                    // 0.0025.
                    if (ecpm <= floorPrice) {
                        ecpm = getFloorPrice(adInfo.adNetworkId, ecpm);
                    }
                    setBidPlatformId(adInfo.adSourceName);

                    notifyRequestAdSuccess(ecpm);
                    reportUnionBidRequestSuccess(ecpm);
                }else {
                    // Waterfall compares against the configured price rather than the bidding
                    // floor, and notifies success without a price.
                    if (ecpm <= adPlatConfig.price) {
                        ecpm = getFloorPrice(adInfo.adNetworkId, ecpm);
                    }
                    setWFPlatformId(adInfo.adSourceName);
                    notifyRequestAdSuccess();
                }

            }

            @Override
            public void onAdLoadFailed(TPAdError adError) {
                log(" onAdLoadFailed 请求失败 code:"+adError.getErrorCode() + " msg " + adError.getErrorMsg());
                // A waterfall failure still reports the request here; in bidding mode the request
                // was already reported before loadAd.
                if(!isBidding()) {
                    reportRequestAd();
                }
                notifyRequestAdFail(adError.getErrorCode(),adError.getErrorMsg());
            }

            @Override
            public void onAdClicked(TPAdInfo adInfo) {
                log(" onAdClicked ");
                notifyClickAd();

            }

            @Override
            public void onBannerRefreshed() {
                log(" onBannerRefreshed ");
            }

            @Override
            public void onAdShowFailed(TPAdError adError, TPAdInfo adInfo) {
                log(" onAdShowFailed ");
                // adInfo is dereferenced, so this relies on the SDK passing it on show failure.
                setShowFailMainPlat(MainNetworkUtils.isTradPlusMainNetworkNames(adInfo.adSourceName));
                notifyShowAdError(adError.getErrorCode(),adError.getErrorMsg());
            }

            @Override
            public void onAdImpression(TPAdInfo adInfo) {
                log(" onAdImpression ");
                notifyShowAd();
                // Revenue uses the impression's own ecpm per unit, falling back to getAdPrice when
                // that is zero, negative or cannot be parsed.
                double price = ChannelUtil.parseDoubleOrDefault(adInfo.ecpm,0) / 1000;
                price = price > 0 ? price : getAdPrice();
                reportAdRevenue(adInfo, price);
            }

            @Override
            public void onAdClosed(TPAdInfo adInfo) {
                log(" onAdClosed ");
            }

        });
        // Bidding reports both child and union requests, while waterfall reports only the union
        // request.
        if(isBidding()) {
            reportChildBidRequest();
            reportUnionBidRequest();
        }else {
            reportUnionRequest();
        }

        log("isOpenAutoRefresh : "+ tpBanner.isOpenAutoRefresh());

        setRotaRequestTime();
        tpBanner.loadAd(pid);
        return true;
    }

	 @Override
	    public void startShowAd() {
	        log(" startShowAd ");
	        if (ctx == null || ((Activity) ctx).isFinishing()) {
	            return;
	        }
            // Prices are saved under the child placement id, which is still null if onAdLoaded has
            // not run.
            ReportManager.getInstance().saveBiddingPrice(childPlacementId,getAdPrice(),getLosePrice(), getLosePlat());
	        ((Activity) ctx).runOnUiThread(new Runnable() {
	            @Override
	            public void run() {
	                log(" showBannerView");
	                if(tpBanner != null ) {
	                    // An Android View can have only one parent, so the banner is detached
	                    // first; adding it while it is still attached would throw
	                    // IllegalStateException.
	                    ViewGroup parent = (ViewGroup) tpBanner.getParent();

	                    if (parent != null) {
	                        parent.removeView(tpBanner);

	                    }
	                    addAdView(tpBanner);
	            }
	            }
	        });
	    }
    @Override
    public HashMap<String, Object> getExtraReportParameter() {
        return extraReportParameter;
    }

    @Override
    protected String getAdNetworkName() {
        return adNetWorkName;
    }

    @Override
    protected int getMediationType() {
        return 6;
    }

    @Override
    public double getSDKPrice() {
        // A zero or negative price is reported as 0.
        return (ecpm > 0f ? ecpm : 0f);
    }

    @Override
    public void onFinishClearCache() {
        log(" onFinishClearCache");
        // The banner is removed and destroyed only when both rootView and the banner exist.
        if(rootView != null && tpBanner != null) {
            rootView.removeView(tpBanner);
            tpBanner.onDestroy();
        }
    }
    /**
     * The floor is the bidding floor or the configured price, depending on the mode. For network
     * ids "2" and "1", a filled-value event is reported, the id is kept as the network name and
     * the floor is returned; for any other id, otherPrice is returned unchanged.
     */
    private double getFloorPrice(String adNetWorkName,double otherPrice) {
        double floorPrice = 0;
        if (isBidding()) {
            floorPrice = this.floorPrice;
        } else {
            floorPrice = adPlatConfig.price;
        }
        if ("2".equalsIgnoreCase(adNetWorkName)) {
            reportFilledValueEvent(adNetWorkName, childPlacementId, otherPrice);
            this.adNetWorkName = adNetWorkName;
            return floorPrice;
        }else if ("1".equalsIgnoreCase(adNetWorkName)) {
            reportFilledValueEvent(adNetWorkName, childPlacementId, otherPrice);
            this.adNetWorkName = adNetWorkName;
            return floorPrice;
        }else {
            return otherPrice;
        }
    }
    // 获取子平台价格
	private double getChildPrice(TPAdInfo tpAdInfo) {
        double price = 0f;
        // Only network id "2" has a child price, looked up by child placement id and mPid; every
        // other id gives 0.
        if ("2".equalsIgnoreCase(tpAdInfo.adNetworkId)) {
        	String childPlacementId = TradPlusSdkManager.getInstance().getTpPlacementId(tpAdInfo,adzConfig.adzType);
            price = ReportManager.getInstance().getChildPrice(childPlacementId, mPid);
        }
        return price;
    }
    private void setBidPlatformId(String adSourceName) {
		// Main networks allow data reporting. Other networks switch it off, allow bidding reports
		// only when the virtual ids have bidding == 1, and fill the extra report map. When there
		// are no virtual ids, the map is left as it is.
		if (MainNetworkUtils.isTradPlusMainNetworkNames(adSourceName)) {
			canReportData = true;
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
			extraReportParameter.put("isSubPlat", 6);
			extraReportParameter.put("pPlatId", adPlatConfig.platId);
		}
	}
    private void setWFPlatformId(String adSourceName) {
        // For a main network the waterfall request is reported at load time; other networks
        // disable data reporting.
        if (MainNetworkUtils.isTradPlusMainNetworkNames(adSourceName)) {
            canReportData = true;
            reportRequestAd();
        } else {
            canReportData = false;
        }
    }

	public void reportAdRevenue(TPAdInfo adInfo, double CPM) {
		// !(CPM > 0) also rejects NaN, not just zero and negatives.
		if(adInfo == null || !(CPM > 0)){
			return;
		}
	    String adSourceName = adInfo.adSourceName;
		PurchaseData purchaseData = new PurchaseData(CPM, adPlatConfig.platId, adzConfig.adzCode, adSourceName);
		purchaseData.setPrecisionTypeStr(adInfo.ecpmPrecision);
		purchaseData.setRotaMessage(adzConfig.setId,adzConfig.flowGroupId,adzConfig.rotaId);
		purchaseData.setSecond_price_max(getMaxSecondPrice());
		purchaseData.setSecond_price_backup(getMaxSecondPriceBackUp());
		PurchaseReporter.getInstance().reportTradplusAppPurchase(purchaseData);
		// The price is scaled by one million, so CPM 0.0025 passes 2500 to doubleToString.
		String price = ChannelUtil.doubleToString(CPM * 1000000);
		// Main networks report the price as their own, and other sources except "Max" report it
		// under their child placement; the union price is reported in every case past the guard.
		if (MainNetworkUtils.isTradPlusMainNetworkNames(adSourceName)) {
			reportAdvPrice(price, 1);
		} else if(!TextUtils.equals(adSourceName,"Max")){
			String childPlacementId =TradPlusSdkManager.getInstance().getTpPlacementId(adInfo,adzConfig.adzType);
			ReportManager.getInstance().reportPrice(childPlacementId, price, mPid);
		}
		reportUnionAdvPrice(price);
	}

}
