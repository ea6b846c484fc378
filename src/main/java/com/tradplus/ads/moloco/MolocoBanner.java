/*
 * Adapts a Moloco banner to the TradPlus banner adapter contract. loadCustomAd reads the
 * placement, bid payload and size code from the mediation settings and sets the ad dimensions. It
 * then initializes the SDK through MolocoInitManager and, on success, calls requestBanner.
 * requestBanner creates the banner, attaches the shared show listener and loads it with the
 * payload. A successful load wraps the view in mTpBannerAd, which the show listener needs before
 * it forwards clicks and impressions. getBiddingToken runs the same initialization and then
 * fetches a bid token, answering with an empty string on any failure.
 */
package com.tradplus.ads.moloco;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.jh.report.ReportManager;
import com.moloco.sdk.publisher.AdLoad;
import com.moloco.sdk.publisher.Banner;
import com.moloco.sdk.publisher.BannerAdShowListener;
import com.moloco.sdk.publisher.MediationInfo;
import com.moloco.sdk.publisher.Moloco;
import com.moloco.sdk.publisher.MolocoAd;
import com.moloco.sdk.publisher.MolocoAdError;
import com.moloco.sdk.publisher.MolocoBidTokenListener;
import com.tradplus.ads.base.GlobalTradPlus;
import com.tradplus.ads.base.adapter.TPBaseAdapter;
import com.tradplus.ads.base.adapter.TPInitMediation;
import com.tradplus.ads.base.adapter.banner.TPBannerAdImpl;
import com.tradplus.ads.base.adapter.banner.TPBannerAdapter;
import com.tradplus.ads.base.common.TPError;
import com.tradplus.ads.common.util.DeviceUtils;
import com.tradplus.ads.common.util.Views;

import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;


public class MolocoBanner extends TPBannerAdapter {
    private final static String TAG = "MolocoBanner";
    private String mUnionId;
    /**
     * The live Moloco view, set in the create callback and released and nulled by clean.
     */
    private Banner adView;
    private String mPlacementId;
    /**
     * Created only after a successful load while a load listener is present; the show listener
     * ignores events until then.
     */
    private TPBannerAdImpl mTpBannerAd;
    /**
     * Bid payload from the "Bidding-Payload" setting, handed unchanged to Banner.load; it stays
     * null when the setting is absent.
     */
    private String payload;
    private String mName;
    private String mAdSize;
    /**
     * Creation is asynchronous: the Function2 receives either a Banner or a creation error, and
     * only a non-null Banner goes on to a second, load step.
     */
    private void requestBanner() {
        Function2<Banner, MolocoAdError.AdCreateError, Unit> adLoadListener = new Function2<Banner, MolocoAdError.AdCreateError, Unit>() {
            @Override
            public Unit invoke(Banner ad, MolocoAdError.AdCreateError error) {
                // A null Banner means creation failed, so the failure is built from the
                // AdCreateError and no load is attempted.
                if (ad == null) {
                    Log.i(TAG, "loadFailed: ");
                    if (mLoadAdapterListener != null) {
                        TPError tpError = new TPError("Third-party network failed to provide an ad.");
                        tpError.setErrorCode("" + error.getErrorCode());
                        tpError.setErrorMessage(error.getDescription());
                        mLoadAdapterListener.loadAdapterLoadFailed(tpError);
                    }
                } else {
                    // The request is reported only once a Banner object exists, so creation
                    // failures never count as requests.
                    ReportManager.getInstance().reportRequestAd(mPlacementId, mUnionId);
                    adView = ad;
                    // The show listener is attached before load so that show and click events
                    // after display reach the TradPlus wrapper.
                    adView.setAdShowListener(bannerAdShowListener);
                    AdLoad.Listener listener = new AdLoad.Listener() {
                        @Override
                        public void onAdLoadSuccess(@NotNull MolocoAd molocoAd) {
                            Log.i(TAG, "onAdLoadSuccess: ");
                            if (mLoadAdapterListener != null) {
                                // The wrapper holds the Moloco view itself, and this is what the
                                // caller later receives through loadAdapterLoaded.
                                mTpBannerAd = new TPBannerAdImpl(null, ad);
                                mLoadAdapterListener.loadAdapterLoaded(mTpBannerAd);
                                ReportManager.getInstance().reportRequestAdScucess(mPlacementId, mUnionId);
                            }
                        }

                        @Override
                        public void onAdLoadFailed(@NotNull MolocoAdError error) {
                            MolocoAdError.ErrorType errorType = error.getErrorType();
                            String description = errorType.getDescription();
                            int errorCode = errorType.getErrorCode();
                            Log.i(TAG, "onAdLoadFailed errorCode: " + errorCode + " , description :" + description);
                            if (mLoadAdapterListener != null) {
                                TPError tpError = new TPError("Third-party network failed to provide an ad.");
                                tpError.setTpErrorCode("" + errorCode);
                                tpError.setErrorMessage(description);
                                mLoadAdapterListener.loadAdapterLoadFailed(tpError);
                                // Reported with the fixed code -999, while the Moloco error code
                                // travels only in the TPError.
                                ReportManager.getInstance().reportRequestAdError(mPlacementId, -999, description, mUnionId);
                            }
                            
                        }
                    };
                    ad.load(payload, listener);
                }
                return Unit.INSTANCE;
            }
        };
        // mAdSize picks the creation call: "1" gives a 320x50 banner, "2" a 300x250 MREC and "3" a
        // 728x90 tablet banner. Any other value, including null, creates nothing.
        if ("1".equals(mAdSize)) {
            Log.i(TAG, "createBanner 320x50: " + mPlacementId);
            Moloco.createBanner(new MediationInfo("TRADPLUS"), mPlacementId, null, adLoadListener);
        }

        if ("2".equals(mAdSize)) {
            Log.i(TAG, "createMREC 300x250: " + mPlacementId);
            Moloco.createMREC(new MediationInfo("TRADPLUS"), mPlacementId, null, adLoadListener);
        }

        if ("3".equals(mAdSize)) {
            Log.i(TAG, "createBannerTablet 728x90: " + mPlacementId);
            Moloco.createBannerTablet(new MediationInfo("TRADPLUS"), mPlacementId, null, adLoadListener);
        }

    }
    
    @Override
    public void clean() {
        // A no-op when nothing was created, and a second call does nothing because adView is
        // nulled.
        if (adView != null) {
            Log.i(TAG, "destroy: ");
            // The view is detached from its parent before it is destroyed.
            Views.removeFromParent(adView);
            adView.destroy();
            adView = null;
        }
    }

    @Override
    public void getBiddingToken(Context context, Map<String, String> params, Map<String, Object> requestInfo, TPBaseAdapter.OnS2STokenListener onS2STokenListener) {
        MolocoInitManager.getInstance().setInitState("2");
        MolocoInitManager.getInstance().initSDK(context, requestInfo, params, new TPInitMediation.InitCallback() {
            @Override
            public void onSuccess() {
                MediationInfo mediationInfo = new MediationInfo("TRADPLUS");
                Moloco.getBidToken(mediationInfo, context, new MolocoBidTokenListener() {
                    @Override
                    public void onBidTokenResult(@NotNull String token, @Nullable MolocoAdError.ErrorType errorType) {
                        // A non-null error type means no usable token, so the listener gets an
                        // empty string instead of the token.
                        if (errorType != null) {

                            String description = errorType.getDescription();
                            int errorCode = errorType.getErrorCode();
                            Log.i(TAG, "onBidTokenResult errorCode: " + errorCode + ", description :" + description);
                            if (onS2STokenListener != null) {
                                onS2STokenListener.onTokenResult("", null);
                            }
                        } else {
                            Log.i(TAG, "onBidTokenResult: ");
                            if(onS2STokenListener != null){
                                // A null or empty token is normalized to "", so callers only ever
                                // see a string.
                                onS2STokenListener.onTokenResult(TextUtils.isEmpty(token) ? "" : token,null);
                            }
                        }
                    }
                });

            }

            @Override
            public void onFailed(String code, String msg) {
                // When initialization fails, the token request is skipped and an empty token is
                // returned.
                if(onS2STokenListener != null){
                    onS2STokenListener.onTokenResult("",null);
                }
            }
        });
    }

    @Override
    public FrameLayout.LayoutParams getLayoutParams() {
        // Returns null when there is no global context, since dp cannot be converted to pixels
        // without one.
        Context mContext = GlobalTradPlus.getInstance().getContext();
        if(mContext != null){
            // Size set on the view wins over the ad size: with mAdViewWidth 0 and mAdWidth 320,
            // the width is dip2px(320); a positive mAdViewWidth such as 300 would be used instead.
            FrameLayout.LayoutParams bannerLayoutParams = new FrameLayout.LayoutParams(DeviceUtils.dip2px(mContext, mAdViewWidth <= 0 ? mAdWidth : mAdViewWidth), DeviceUtils.dip2px(mContext, mAdViewHeight <= 0 ? mAdHeight : mAdViewHeight));
            bannerLayoutParams.gravity = Gravity.CENTER;
            return bannerLayoutParams;
        }
        return null;
        
    }

    @Override
    public String getNetworkName() {
        return mName;
    }

    @Override
    public String getNetworkVersion() {
        return MolocoInitManager.getInstance().getNetworkVersionCode();
    }

    @Override
    public void loadCustomAd(Context context, Map<String, Object> localParams, Map<String, String> mediaSetting) {
        // Without a load listener nothing is loaded at all, because no result could be delivered.
        if (mLoadAdapterListener != null) {
             mUnionId = getAdUnitId();
            if (mediaSetting != null && mediaSetting.size() > 0) {
                mPlacementId = mediaSetting.get("placementId");
                payload = mediaSetting.get("Bidding-Payload");
                // The size code is stored under a key built from the placement id, e.g. placement
                // "abc" is read from "ad_sizeabc".
                String adSize = "ad_size" + mPlacementId;
                mAdSize = mediaSetting.get(adSize);
                Log.i(TAG, "AdSize: " + mAdSize);
                if (mediaSetting.containsKey("name")) {
                    mName = mediaSetting.get("name");
                }
                setAdHeightAndWidthByService(mPlacementId, mediaSetting);
            }
            // 320x50 is passed as the default after the service-provided sizes, and the user's
            // local sizes are applied last.
            setDefaultAdSize(320, 50);
            setAdHeightAndWidthByUser(localParams);
            // requestBanner runs only from the success callback, so every create call happens
            // after initialization has been reported.
            MolocoInitManager.getInstance().initSDK(context, localParams, mediaSetting, new TPInitMediation.InitCallback() {
                @Override
                public void onSuccess() {
                    requestBanner();
                }

                @Override
                public void onFailed(String code, String msg) {
                    if (mLoadAdapterListener != null) {
                        TPError tpError = new TPError("Third-party network SDK failed to init");
                        tpError.setErrorCode(code);
                        tpError.setErrorMessage(msg);
                        mLoadAdapterListener.loadAdapterLoadFailed(tpError);
                    }
                }
            });

        }

    }
    private final BannerAdShowListener bannerAdShowListener = new BannerAdShowListener() {
        @Override
        public void onAdClicked(@NotNull MolocoAd molocoAd) {
            Log.i(TAG, "onAdClicked: ");
            // Clicks that arrive before a successful load have no wrapper and are dropped without
            // a report.
            if(mTpBannerAd != null){
                mTpBannerAd.adClicked();
                ReportManager.getInstance().reportClickAd(mPlacementId,"",mUnionId);
            }
            
        }

        @Override
        public void onAdHidden(@NotNull MolocoAd molocoAd) {
            Log.i(TAG, "onAdHidden: ");
        }

        @Override
        public void onAdShowFailed(@NotNull MolocoAdError molocoAdError) {
            TPError tpError = new TPError("Didn't find valid adv.Show Failed");
            String description = molocoAdError.getDescription();
            MolocoAdError.ErrorType errorType = molocoAdError.getErrorType();
            // The error code is set only when the error carries a type. The description is
            // attached only when a wrapper exists to receive the failure.
            if(errorType != null){
                int errorCode = errorType.getErrorCode();
                tpError.setErrorCode(errorCode + "");
                Log.i(TAG, "onAdShowFailed errorCode: " + errorCode+ ", description:" +description);
            }
            if(mTpBannerAd != null){
                tpError.setErrorMessage(description);
                mTpBannerAd.onAdShowFailed(tpError);
            }
        }

        @Override
        public void onAdShowSuccess(@NotNull MolocoAd molocoAd) {
            Log.i(TAG, "onAdShowSuccess: ");
            if(mTpBannerAd != null){
                mTpBannerAd.adShown();
                ReportManager.getInstance().reportShowAd(mPlacementId,"",mUnionId);
            }
        }
    };
}
