/*
 * Loads and shows a rewarded video through the Pangle SDK, and reports load results, prices and
 * revenue to the mediation layer. startRequestAd splits the configured id string into an app key
 * and a placement id, initializes the SDK, and starts the load only after init succeeds.
 * loadListener receives the result, attaches the interaction callback, reads the winning eCPM and
 * takes either the bidding path or the waterfall path. The fields ecpm, jhId, mVirIds and
 * extraReportParameter are reset at each load and filled from the loaded ad. getSDKPrice,
 * getExtraReportParameter and the revenue report then read them, and startShowAd shows the ad only
 * when it reports ready.
 */
package com.ads.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.bytedance.sdk.openadsdk.api.model.PAGAdEcpmInfo;
import com.bytedance.sdk.openadsdk.api.model.PAGErrorModel;
import com.bytedance.sdk.openadsdk.api.model.PAGRevenueInfo;
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardItem;
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedAd;
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedAdInteractionCallback;
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedAdLoadCallback;
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedRequest;
import com.common.common.utils.ChannelUtil;
import com.jh.utils.BiddingIdManager;
import com.jh.utils.LogUtil;
import com.jh.utils.PurchaseReporter;

import java.util.HashMap;

import com.ads.adapters.AdStatusListener;
import com.ads.adapters.AdRequestInfo;
import com.ads.adapters.PlatformConfig;
import com.ads.adapters.VirIdsInfo;

public class PangleRewardedVideoAdapter extends BaseInterstitialAdapter {
    public static final int ADPLAT_ID = 393;
    public static final int ADPLAT_C2S_ID = 439;
    private PAGRewardedAd pagRewardedAd;
    /**
     * Winning eCPM parsed from the loaded ad. It stays 0 until a load fills it, and it is also 0
     * when the revenue string fails to parse.
     */
    private double ecpm = 0;
    /**
     * Virtual ids looked up for the child placement that filled. They are null before each load
     * and whenever the lookup returns null, and the report helpers add extra fields only when they
     * are non-null.
     */
    private VirIdsInfo mVirIds = null;
    /**
     * Extra report fields, cleared at the start of each load. getExtraReportParameter hands out
     * this same map instance, so a caller holding it sees later puts and clears.
     */
    private volatile HashMap<String, Object> extraReportParameter = new HashMap<>();

    /**
     * Placement id of the current request, combined with the filled child placement to look up
     * virtual ids.
     */
    private String jhId;
    private String childPlacementId;

    public PangleRewardedVideoAdapter(Context context, PlatformConfig platformConfig, AdRequestInfo adRequestInfo, AdStatusListener callback) {
        super(context, platformConfig, adRequestInfo, callback);
    }

    @Override
    protected int getMediationType() {
        // Also written into the extra report fields as isSubPlat.
        return 581;
    }

    @Override
    public boolean startRequestAd() {
        log(" 广告开始");
        // adIdVals is read as "appKey,placementId", and fields after the second are ignored. For
        // example "abc,123" gives appKey abc and pid 123, while a single field fails the request
        // at once.
        String[] idObs = adPlatConfig.adIdVals.split(",");
        if (idObs.length < 2) {
            return false;
        }
        String appKey = idObs[0];
        final String pid = idObs[1];

        log("appkey : " + appKey);
        log("pid : " + pid);


        // An empty key or id, a missing context or a finishing Activity rejects the request
        // synchronously, before the SDK is touched.
        if (TextUtils.isEmpty(appKey) || TextUtils.isEmpty(pid) || ctx == null || ((Activity) ctx).isFinishing()) {
            return false;
        } else {
            // The load starts only after init succeeds. Returning true only means the request was
            // started; a failed init fails the request.
            PangleSdkManager.getInstance().initSDK(ctx, appKey, new SdkInitManager.InitCallback() {
                @Override
                public void onInitSucceed(Object o) {
                    log("start load");
                    // Per-load state is reset before loading, so a price, id mapping or report
                    // field from an earlier ad does not carry into this one.
                    extraReportParameter.clear();
                    ecpm = 0;
                    jhId = pid;
                    mVirIds = null;
                    PAGRewardedRequest rewardedAdRequest = new PAGRewardedRequest(ctx);
                    PAGRewardedAd.loadAd(pid, rewardedAdRequest, loadListener);

                    // Bidding sends both a child and a union bid-request report, while waterfall
                    // sends one union request report. The request time is set in both cases.
                    if (isBidding()) {
                        reportChildBidRequest();
                        reportUnionBidRequest();
                    } else {
                        reportUnionRequest();
                    }
                    setRotaRequestTime();
                }

                @Override
                public void onInitFail(Object o) {
                    notifyRequestAdFail(-999, "init fail");
                }
            });
        }


        return true;
    }


    /**
     * In every failure exit below, reportRequestAd is called only when not bidding, and it always
     * comes before notifyRequestAdFail.
     */
    private PAGRewardedAdLoadCallback loadListener = new PAGRewardedAdLoadCallback() {
        @Override
        public void onAdLoaded(PAGRewardedAd ad) {
            // Results that arrive after a timeout, or after the Activity is finishing, are dropped
            // with no notify or report call.
            if (isTimeOut) {
                return;
            } else if (ctx == null || ((Activity) ctx).isFinishing()) {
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
            // Stored and wired to the interaction callback right away, so show, click, dismiss and
            // reward events reach the notify methods.
            pagRewardedAd = ad;
            pagRewardedAd.setAdInteractionCallback(new PAGRewardedAdInteractionCallback() {
                @Override
                public void onAdShowed() {
                    log(" onAdShowed ");
                    notifyVideoStarted();
                }

                @Override
                public void onAdClicked() {
                    log(" onAdClicked");
                    notifyClickAd();
                }

                @Override
                public void onAdDismissed() {
                    log(" onAdDismissed");
                    notifyCloseVideoAd();
                }

                @Override
                public void onAdShowFailed(@NonNull PAGErrorModel pagErrorModel) {
                    StringBuilder stringBuilder = new StringBuilder();
                    int code = 0;
                    if (pagErrorModel != null) {
                        code = pagErrorModel.getErrorCode();
                        stringBuilder.append(" onAdShowFailed ");
                        stringBuilder.append(pagErrorModel.getErrorCode());
                        stringBuilder.append(" msg ");
                        stringBuilder.append(pagErrorModel.getErrorMessage());
                    } else {
                        stringBuilder.append("onAdShowFailed");
                    }
                    String msg = stringBuilder.toString();

                    log(msg);
                    notifyShowAdError(code, msg);
                }

                @Override
                public void onUserEarnedReward(PAGRewardItem item) {
                    log(" onUserEarnedReward");
                    // A reward notifies rewarded and then completed. The reward item is not read,
                    // and an empty string is passed.
                    notifyVideoRewarded("");
                    notifyVideoCompleted();
                }

                @Override
                public void onUserEarnedRewardFail(@NonNull PAGErrorModel pagErrorModel) {
                    if (pagErrorModel != null) {
                        log(" onUserEarnedRewardFail " + pagErrorModel.getErrorCode() + " msg " + pagErrorModel.getErrorMessage());
                    }
                }

                @Override
                public void onAdReturnRevenue(PAGAdEcpmInfo ecpmInfo) {
                    log(" onAdReturnRevenue " + ecpmInfo);
                    if (ecpmInfo == null) {
                        return;
                    }
                    // The revenue string is parsed with 0 as the fallback. The !(price > 0) test
                    // also catches NaN, so zero, negative and NaN values fall back to
                    // getAdPrice().
                    double ecpmInfoDouble = ChannelUtil.parseDouble(ecpmInfo.getRevenue(), 0);
                    double price = ecpmInfoDouble;
                    if (!(price > 0)) {
                        price = getAdPrice();
                    }
                    reportAdRevenue(ecpmInfo, price);
                }
            });

            // Without revenue info or a winning eCPM the ad cannot be priced, so the load fails
            // with code -999.
            PAGRevenueInfo revenueInfo = pagRewardedAd.getPAGRevenueInfo();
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


            log(" onAdLoaded adSourceName " + ecpmInfo.getAdnName() + " adSourceId " + ecpmInfo.getPlacement() + " ecpm " + ecpmInfo.getRevenue() +
                    " isBiddingNetwork " + ecpmInfo.getBiddingType() + " jhID " + ecpmInfo.getAdUnit());

            log(" onAdLoaded getCpm " + ecpmInfo.getCpm()
                    + " getCurrency " + ecpmInfo.getCurrency() + " getAdFormat " + ecpmInfo.getAdFormat()
                    + " getPrecision " + ecpmInfo.getPrecision()
            );

            // Example: revenue "1.25" gives ecpm 1.25. Against a waterfall floor of 2.0 the ad is
            // rejected only when reqOpzRule is 777 and ensure is not 1; otherwise it goes on as a
            // success below the floor.
            ecpm = ChannelUtil.parseDouble(ecpmInfo.getRevenue(), 0);
            if (!isBidding() && ecpm < getBidOrWfFloorPrice()) {
                if (adzConfig.reqOpzRule == 777 && adPlatConfig.ensure != 1) {
                    reportRequestAd();
                    notifyRequestAdFail(-999, " ecpmInfo below price ");
                    return;
                }
            }
            // The filled child placement and the request's placement id select the virtual ids.
            // This must run before setBidPlatformId or setWFPlatformId, which read mVirIds.
            childPlacementId = ecpmInfo.getPlacement();
            mVirIds = BiddingIdManager.getInstance().getPangleVirIdsByUnionId(childPlacementId, jhId);
            // Bidding passes the price to notifyRequestAdSuccess and reports a union bid success,
            // while waterfall notifies success without a price.
            if (isBidding()) {
                setBidPlatformId(ecpmInfo.getAdnName());
                notifyRequestAdSuccess(ecpm);
                reportUnionBidRequestSuccess(ecpm);
            } else {
                setWFPlatformId(ecpmInfo.getAdnName());
                notifyRequestAdSuccess();
            }
        }

        @Override
        public void onError(@NonNull PAGErrorModel pagErrorModel) {
            if (isTimeOut) {
                return;
            } else if (ctx == null || ((Activity) ctx).isFinishing()) {
                return;
            }

            StringBuilder stringBuilder = new StringBuilder();
            if (pagErrorModel != null) {
                stringBuilder.append(" onAdLoadFailed 请求失败 code:");
                stringBuilder.append(pagErrorModel.getErrorCode());
                stringBuilder.append(" msg ");
                stringBuilder.append(pagErrorModel.getErrorMessage());
            } else {
                stringBuilder.append("onError");
            }
            String msg = stringBuilder.toString();

            log(msg);
            if (!isBidding()) {
                reportRequestAd();
            }
            notifyRequestAdFail(pagErrorModel.getErrorCode(), pagErrorModel.getErrorMessage());
        }
    };

    /**
     * canReportData is true only when the filling source name equals "pangle". canReportBidding is
     * true only when virtual ids exist with bidding equal to 1. The extra report fields are filled
     * whenever virtual ids exist, whatever the source.
     */
    private void setBidPlatformId(String adnName) {
        // 根据实际填充的广告源设置上报标记和上报参数
        if (TextUtils.equals(adnName, "pangle")) {
            if (mVirIds == null) {
                canReportData = true;
                canReportBidding = false;
            } else {
                canReportData = true;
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
        } else {
            canReportData = false;
            if (mVirIds == null) {
                canReportBidding = false;
            } else {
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
    }

    /**
     * In waterfall mode, only a "pangle" fill turns data reporting on and sends reportRequestAd;
     * any other source turns it off and sends no request report. The extra fields are added only
     * for a pangle fill that has virtual ids.
     */
    private void setWFPlatformId(String adnName) {
        // 根据实际填充的广告源设置上报标记和上报参数
        if (TextUtils.equals(adnName, "pangle")) {
            if (mVirIds == null) {
                canReportData = true;
                reportRequestAd();
            } else {
                canReportData = true;
                extraReportParameter.put("platformId", mVirIds.platformId);
                extraReportParameter.put("adzPlat", mVirIds.adzPlat);
                extraReportParameter.put("adIdVals", mVirIds.virId);
                extraReportParameter.put("isSubPlat", getMediationType());
                extraReportParameter.put("pPlatId", adPlatConfig.platId);
                reportRequestAd();
            }
        } else {
            canReportData = false;
        }
    }

    @Override
    public HashMap<String, Object> getExtraReportParameter() {
        return extraReportParameter;
    }

    @Override
    public double getSDKPrice() {
        // Returns 0 for a zero, negative or NaN eCPM, and otherwise the parsed value.
        if (!(ecpm > 0)) {
            return 0;
        }
        return ecpm;
    }

    @Override
    public boolean isCacheRequest() {
        return false;
    }

    @Override
    public boolean isLoaded() {
        // Needs both a stored ad and the SDK ready flag. After onFinishClearCache drops the
        // reference, this reads false.
        return pagRewardedAd != null && pagRewardedAd.isReady();
    }

    @Override
    public void startShowAd() {
        log(" startShowAd");
        // The show is posted to the UI thread and readiness is checked again there, because the ad
        // reference can be cleared between posting and running.
        if (ctx != null && !((Activity) ctx).isFinishing()) {
            ((Activity) ctx).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (pagRewardedAd != null && pagRewardedAd.isReady()) {
                        log(" showVideo ");
                        pagRewardedAd.show((Activity) ctx);
                    }
                }
            });
        }
    }

    private void log(String msg) {
        // The log prefix tells bidding requests apart from waterfall requests.
        LogUtil.LogDByDebug((isBidding() ? (adPlatConfig.platId + "------PangleJH C2S Video ") : (adPlatConfig.platId + "------PangleJH Video ")) + msg);
    }

    @Override
    public void onFinishClearCache() {
        log("onFinishClearCache");
        // Only drops the reference, which turns isLoaded false.
        if (pagRewardedAd != null) {
            pagRewardedAd = null;
        }
    }

    public void reportAdRevenue(PAGAdEcpmInfo ecpmInfo, double price) {
        // A null info or a non-positive or NaN price sends no report at all.
        if (ecpmInfo == null || !(price > 0)) {
            return;
        }

        String advId = ecpmInfo.getAdnName();
        PurchaseReporter.PurchaseData purchaseData = new PurchaseReporter.PurchaseData(price, adPlatConfig.platId, adzConfig.adzCode, advId);
        purchaseData.setPrecisionTypeStr(ecpmInfo.getPrecision());
        purchaseData.setRotaMessage(adzConfig.setId, adzConfig.flowGroupId, adzConfig.rotaId);

        purchaseData.setSecond_price_max(getMaxSecondPrice());
        purchaseData.setSecond_price_backup(getMaxSecondPriceBackUp());
        
        fillAdQualityReportContext(purchaseData);
        PurchaseReporter.getInstance().reportPangleAppPurchase(purchaseData);

        // The price is scaled by one million for the price reports, so 0.002 becomes a value of
        // 2000. The per-platform price report goes out only for a pangle fill, while the union
        // price report goes out for any source.
        String adPrice = ChannelUtil.toString(price * 1000000);
        if (TextUtils.equals(advId, "pangle")) {
            reportAdvPrice(adPrice, 1);
        }
        reportUnionAdvPrice(adPrice);
    }
}
