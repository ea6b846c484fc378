/*
 * Requests and plays a Vungle rewarded video. startRequestAd checks the app id and placement id
 * and starts SDK init with a callback, and only a successful init calls loadAd. loadAd creates a
 * RewardedAd for the stored placementId and attaches the one shared listener, which turns SDK
 * events into the base class's load, show, close and reward notices. startShowAd plays the ad only
 * while isLoaded holds.
 */
package com.ads.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.jh.utils.LogUtil;
import com.vungle.ads.AdConfig;
import com.vungle.ads.BaseAd;
import com.vungle.ads.RewardedAd;
import com.vungle.ads.RewardedAdListener;
import com.vungle.ads.VungleError;

import com.ads.adapters.AdRequestInfo;
import com.ads.adapters.PlatformConfig;
import com.ads.adapters.AdStatusListener;

public class VungleRewardedVideoAdapter extends BaseInterstitialAdapter {
	
	public static final int ADPLAT_ID = 111;
	
	/**
	 * Set by startRequestAd and read later by loadAd once init has succeeded.
	 */
	private String placementId = null;
	private RewardedAd mRewardedAd;

	public VungleRewardedVideoAdapter(Context context,PlatformConfig pf, AdRequestInfo useradidinfo, AdStatusListener listener) {
		super(context, pf, useradidinfo, listener);
	}

	private void log(String msg) {
		LogUtil.LogDByDebug(adPlatConfig.platId + "------Vungle Video "+msg);
	}

	@Override
	public void onPause() {		
	}

	@Override
	public void onResume() {
				
	}

	@Override
	public void onFinishClearCache() {
		log("onFinishClearCache");
	}

	@Override
	public boolean isLoaded() {
		 // Both a created ad and the SDK's canPlayAd are required, so a stale ad that can no
		 // longer play counts as not loaded.
		 return  mRewardedAd != null && mRewardedAd.canPlayAd();
	}

	/**
	 * 开启请求广告
	 *
	 * @return 启动广告的结果，true为启动成功，false为启动失败
	 */
	@Override
	public boolean startRequestAd() {
		String[] str = adPlatConfig.adIdVals.split(",");
		if (str.length < 2) {
			return false;
		}
		String appId = str[0];
		placementId = str[1];
		log("广告开始 appId："+appId+" placementId:"+placementId);
		if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(placementId)) {
			log("ID 填写异常");
			return false;
		}
		if(ctx == null || ((Activity)ctx).isFinishing()) {
			return false;
		}

		// Returns true once init has started; init failure is reported as code -999 and success
		// leads on to loadAd.
		VungleSdkManager.getInstance().initSDK(ctx, appId, new SdkInitManager.InitCallback2() {
			@Override
			public void onInitSucceed(Object obj) {
				loadAd();
			}

			@Override
			public void onInitFail(Object msg) {
				notifyRequestAdFail(-999, "init fail");
			}
		});

		return true;
	}

	@Override
	public void requestTimeOut() {
		// A timeout is only logged; any load in flight is left running.
		log("requestTimeOut 请求超时");
	}

	/**
	 * 开启展示广告
	 */
	@Override
	public void startShowAd() {
		log(" startShowAd");
		if(ctx == null || ((Activity)ctx).isFinishing()) {
			return;
		}
		((Activity)ctx).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// isLoaded is checked again on the UI thread; if the ad cannot play, nothing is
				// played and nothing is notified.
				if (isLoaded()) {
					mRewardedAd.play(ctx);
				}
			}
		});
	}


	private void loadAd(){
		AdConfig adConfig = new AdConfig();
		// Each load replaces the previous ad reference with a new RewardedAd.
		mRewardedAd = new RewardedAd(ctx, placementId, adConfig);
		mRewardedAd.setAdListener(mRewardedAdListener);
		mRewardedAd.load();
	}
	
	/**
	 * One listener instance is shared by every ad that loadAd creates.
	 */
	private RewardedAdListener  mRewardedAdListener = new RewardedAdListener() {
		@Override
		public void onAdFailedToLoad(@NonNull BaseAd baseAd, @NonNull VungleError vungleError) {
			log("onAdFailedToLoad " +vungleError.getErrorMessage());
			notifyRequestAdFail(vungleError.getCode(),vungleError.getErrorMessage());
		}

		@Override
		public void onAdFailedToPlay(@NonNull BaseAd baseAd, @NonNull VungleError vungleError) {
			log("onAdFailedToPlay " +vungleError.getErrorMessage());
			notifyShowAdError(vungleError.getCode(),vungleError.getErrorMessage());
			// A failed play also sends a close notice so the caller leaves the video state.
			notifyCloseVideoAd();
		}

		@Override
		public void onAdLoaded(@NonNull BaseAd baseAd) {
			log("onAdLoaded ");

			// An empty creative id is recorded when no ad object is given.
			setCreativeId(baseAd != null ? baseAd.getCreativeId() : "");

			notifyRequestAdSuccess();
		}

		@Override
		public void onAdStart(@NonNull BaseAd baseAd) {

		}

		@Override
		public void onAdImpression(@NonNull BaseAd baseAd) {
			log("onAdImpression ");

			// The video counts as started at impression, since onAdStart does nothing.
			notifyVideoStarted();
		}

		@Override
		public void onAdClicked(@NonNull BaseAd baseAd) {
			log("onAdClicked ");
			notifyClickAd();
		}

		@Override
		public void onAdLeftApplication(@NonNull BaseAd baseAd) {

		}

		@Override
		public void onAdEnd(@NonNull BaseAd baseAd) {
			log("onAdEnd ");
			notifyCloseVideoAd();
		}

		@Override
		public void onAdRewarded(@NonNull BaseAd baseAd) {
			log("onAdRewarded ");
			// The completion notice comes first and then the reward, with an empty reward name.
			notifyVideoCompleted();
			notifyVideoRewarded("");
		}
	};
}
