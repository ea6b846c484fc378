/*
 * Loads and shows a Vungle banner whose ad is won through a server-side auction. preLoadBid checks
 * that the SDK is running and collects a bid token within a short wait, then builds the bid
 * request. onBidResult keeps the winning bid and its ad markup, and startRequestAd then loads the
 * banner with that markup, so the calls must come in that order. startShowAd adds the loaded view
 * to the layout, and onFinishClearCache detaches and releases it.
 */
package com.ads.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.common.common.UserAppHelper;
import com.common.common.utils.ChannelUtil;
import com.jh.utils.LogUtil;
import com.vungle.ads.BannerAdListener;
import com.vungle.ads.BaseAd;
import com.vungle.ads.BidTokenCallback;
import com.vungle.ads.VungleAdSize;
import com.vungle.ads.VungleAds;
import com.vungle.ads.VungleBannerView;
import com.vungle.ads.VungleError;

import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import bidding.BidRequest;
import bidding.BidResult;
import models.AdCallback;
import models.AdPlatConfig;

public class VungleBannerS2SAdapter extends BannerAdapterBase {

	//bidding ID
	public static final int ADPLAT_S2S_ID = 790;//Vungle s2sBidding平台标识
	/**
	 * Kept so that receiveBidResult can send the win and loss notice URLs of this bid.
	 */
	private BidResult resultBidder;
	private String token;
	private String placementId = null;
	private VungleBannerView mBannerAd;
	/**
	 * Ad payload from the winning bid; startRequestAd passes it to the banner load.
	 */
	private String adMarkup;

	public VungleBannerS2SAdapter(ViewGroup viewGroup, Context context, AdPlatConfig adPlatConfig, AdCallback adCallback, callbacks.AdCallback adCallbackListener) {
		super(viewGroup, context, adPlatConfig, adCallback, adCallbackListener);
	}

	@Override
	public void onBidResult(BidResult bidWinner) {
		log(" onBidResult");
		this.resultBidder = bidWinner;
		this.adMarkup = bidWinner.getPayLoad();
		notifyBidPrice(bidWinner.getPrice());
	}

	@Override
	public void onFinishClearCache() {
		log(" onFinishClearCache");
		log(" rootView:" + rootView);
		if (mBannerAd != null) {
			if (rootView != null) {
				rootView.removeView(mBannerAd);
			}
			// The view is removed from its parent before finishAd, and its listener is cleared so
			// that later SDK events no longer reach this adapter.
			mBannerAd.finishAd();
			mBannerAd.setAdListener(null);
			mBannerAd = null;
		}
	}

	/*
	广告bid
	 */
	@Override
	protected BidRequest preLoadBid() {
		log(" preLoadBid:" + adPlatConfig.adIdVals);
		// 查询是否初始化  还有参数是否有效
		String adIdVals = adPlatConfig.adIdVals;
		String[] splits = adIdVals.split(",");
		// Needs "appId,placementId"; with fewer parts no bid is made.
		if (splits.length < 2) {
			return null;
		}
		placementId = splits[1];

		//Vungle 初始化
		if (!VungleSdkManager.getInstance().isInit()) {
			// While the SDK is still starting this attempt returns no bid; a later call can bid
			// once start-up has finished.
			VungleSdkManager.getInstance().initSDK(ctx, splits[0], null);
			log(" vungle s2s not init");
			return null;
		}

		// 同步获取token
		token = null;
		// The token callback may arrive on another thread. The latch lets this method wait for it
		// for at most 150 ms.
		final CountDownLatch latch = new CountDownLatch(1);
		log("getBidToken");
		VungleAds.getBiddingToken(UserAppHelper.getApplication().getApplicationContext(), new BidTokenCallback() {
			@Override
			public void onBidTokenCollected(@NonNull String bidToken) {
				log("onBidTokenCollected " + bidToken);
				token = bidToken;
				latch.countDown();
			}

			@Override
			public void onBidTokenError(@NonNull String exceptionMessage) {
				log("onBidTokenError " + exceptionMessage);

				latch.countDown();
			}
		});
		try {
			log("latch await");
			// The return value of await is ignored. On timeout or on a token error the token stays
			// null and the empty check below ends the bid.
			latch.await(150, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			log("latch await exception " + e.toString());
			Thread.currentThread().interrupt();
			return null;
		}
		if (TextUtils.isEmpty(token)) {
			log("preLoadBid token null");
			return null;
		}

		// The app id comes from the first config part, and platId from this adapter's config id.
		return new BidRequest().setAppId(splits[0]).setPlacementId(placementId).setPlatId(ChannelUtil.intToString(7)).setAdzTag(ChannelUtil.intToString(adPlatConfig.platId)).setInstl(0).setToken(token).setzKey(adzConfig.adzCode).setAdzType(adzConfig.adzType);
	}

	/*
	竞价结果（win/loss）上报和回调
	 */
	@Override
	public void receiveBidResult(boolean isWinner, double winPrice, String secPrice, Map<String, Object> ext) {
		// The base class is always told the result; the display-winner notice needs a bid from
		// onBidResult.
		super.receiveBidResult(isWinner, winPrice, secPrice, ext);
		if (resultBidder == null) {
			return;
		}
		notifyDisplayWinner(isWinner, resultBidder.getNurl(), resultBidder.getLurl(), winPrice, secPrice);
	}

	@Override
	public boolean startRequestAd() {
		log(" 广告开始");
		if (this.ctx == null || ((Activity) this.ctx).isFinishing()) {
			return false;
		}

		// The banner is created with the placementId saved by preLoadBid.
		mBannerAd = new VungleBannerView(ctx, placementId, VungleAdSize.BANNER);
		mBannerAd.setAdListener(new BannerAdListener() {
			@Override
			public void onAdStart(@NonNull BaseAd baseAd) {
			}

			@Override
			public void onAdImpression(@NonNull BaseAd baseAd) {
				//广告展示
				log("onAdImpression ");
				notifyShowAd();
			}

			@Override
			public void onAdEnd(@NonNull BaseAd baseAd) {
				//广告关闭
				log("onAdEnd ");
				notifyCloseAd();
			}

			@Override
			public void onAdClicked(@NonNull BaseAd baseAd) {
				//广告点击
				log("onAdClicked ");
				notifyClickAd();
			}

			@Override
			public void onAdLeftApplication(@NonNull BaseAd baseAd) {
			}

			@Override
			public void onAdFailedToPlay(@NonNull BaseAd baseAd, @NonNull VungleError vungleError) {
				//展示失败
				log("onAdFailedToPlay " + vungleError.getErrorMessage());
				// A playback failure is reported as a show error and then as a close.
				notifyShowAdError(vungleError.getCode(), vungleError.getErrorMessage());
				notifyCloseAd();
			}

			@Override
			public void onAdFailedToLoad(@NonNull BaseAd baseAd, @NonNull VungleError vungleError) {
				//加载失败
				log("onAdFailedToLoad " + vungleError.getErrorMessage());
				notifyRequestAdFail(vungleError.getCode(), vungleError.getErrorMessage());
			}

			@Override
			public void onAdLoaded(@NonNull BaseAd baseAd) {
				//加载完成
				log("onAdLoaded ");
				notifyRequestAdSuccess();
				// The creative id is recorded after the success notice; an empty string is used
				// when there is no ad object.
				setCreativeId(baseAd != null ? baseAd.getCreativeId() : "");
			}
		});
		mBannerAd.load(adMarkup);
		return true;
	}

	@Override
	public void startShowAd() {
		log(" startShowAd ");
		if (this.ctx == null || ((Activity) this.ctx).isFinishing()) {
			return;
		}
		((Activity) this.ctx).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The view is added only if a request created it and it has not been cleared
				// since.
				if (mBannerAd != null) {
					addAdView(mBannerAd);
				}
			}
		});
	}

	private void log(String msg) {
		String tag = "------Vungle S2S Banner ";
		LogUtil.LogDByDebug(adPlatConfig.platId + tag + msg);
	}

}
