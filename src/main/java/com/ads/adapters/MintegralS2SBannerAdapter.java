/*
 * Runs a server-to-server bid banner from Mintegral. preLoadBid reads the ids from the
 * comma-separated config, makes sure the SDK is initialised and builds a bid request that carries
 * the buyer uid as its token. onBidResult keeps the returned payload and reports the price.
 * startRequestAd then builds and configures the banner on the UI thread and loads it from that
 * payload, and startShowAd places it in rootView. The calls must come in the order preLoadBid,
 * onBidResult, startRequestAd, because without a stored payload no load is started. The banner
 * view, unit id, payload and bid result are fields shared by all of these methods.
 */
package com.ads.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.common.common.UserApp;
import com.common.common.UserAppHelper;
import com.common.common.utils.ChannelUtil;
import com.common.common.utils.DensityUtil;
import com.jh.utils.LogUtil;
import com.mbridge.msdk.mbbid.out.BidManager;
import com.mbridge.msdk.out.BannerAdListener;
import com.mbridge.msdk.out.BannerSize;
import com.mbridge.msdk.out.MBBannerView;
import com.mbridge.msdk.out.MBridgeIds;

import java.util.Map;

import com.ads.adapters.BidRequestBuilder;
import bidding.BidResult;
import config.AdPlatConfig;
import com.ads.adapters.AdRequestInfo;
import listener.AdCallback;

public class MintegralS2SBannerAdapter extends BannerAdapterBase{
	public static final int ADPLAT_S2S_ID = 789;
	private String mAppid;
	private String mUnitid;
	private MBBannerView mMBBannerView;
	/**
	 * Bid payload set by onBidResult and passed to loadFromBid in startRequestAd; it stays null
	 * until a bid result arrives.
	 */
	private String mPayload;
	/**
	 * Last bid result; receiveBidResult needs it for the win and loss URLs and skips the winner
	 * notice while it is null.
	 */
	private BidResult resultBidder;
	public MintegralS2SBannerAdapter(ViewGroup viewGroup, Context contex, AdPlatConfig adPlatConfig, AdRequestInfo adRequestInfo, AdCallback adCallback) {
		super(viewGroup, contex, adPlatConfig, adRequestInfo, adCallback);
	}

	private void log(String msg) {
		LogUtil.LogDByDebug(adPlatConfig.platId + "------Mintegral S2S Banner " + msg);
	}

	@Override
	public void onBidResult(BidResult result) {
		log(" onBidResult");

		// result is dereferenced at once, so callers must pass a non-null result.
		resultBidder= result;
		mPayload = resultBidder.getPayLoad();
		notifyBidPrice(resultBidder.getPrice());
		log(" onBidResult mPayload " + mPayload);
  	}

	@Override
	public void onFinishClearCache() {
		log(" onFinishClearCache");
		// The banner is only released when startRequestAd has created one.
		if (mMBBannerView != null) {
			mMBBannerView.release();
		}
	}

	@Override
	public void onPause() {
		if (mMBBannerView != null) {
			mMBBannerView.onPause();
		}
	}

	@Override
	public void onResume() {
		if (mMBBannerView != null) {
			mMBBannerView.onResume();
		}
	}

	@Override
	protected BidRequestBuilder preLoadBid() {
		log(" preLoadBid");

		// Layout is appId,x,unitId: index 0 is the app id and index 2 the unit id. String.split
		// drops trailing empty entries, so "a,b," has length 2 and no bid request is built.
		String[] str = adPlatConfig.adIdVals.split(",");
		if (str.length < 3) {
			return null;
		}

		mAppid = str[0];
		mUnitid = str[2];

		if (TextUtils.isEmpty(mUnitid)) {
			return null;
		}

		// ctx is cast to Activity, so a non-Activity context would throw ClassCastException here.
		if (ctx == null || ((Activity) ctx).isFinishing()) {
			return null;
		}

		// When the SDK is not ready, this call only starts init and returns null, so no bid goes
		// out this round; a later call can proceed once init has finished.
		if (!MintegralInitManager.getInstance().isInit()) {
			MintegralInitManager.getInstance().initSDK(ctx, adPlatConfig.adIdVals, null);
			return null;
		}

		// The buyer uid from BidManager becomes the token of the bid request, which ties the bid
		// to this device's SDK instance.
		String buyerUid = BidManager.getBuyerUid(ctx);
		log(" preLoadBid buyerid " + buyerUid);

		return new BidRequestBuilder()
				.setAppId(mAppid)
				.setPlacementId(mUnitid)
				.setPlatId(ChannelUtil.intToString(15))
				.setAdzTag(ChannelUtil.intToString(adPlatConfig.platId))
				.setInstl(0)
				.setToken(buyerUid)
				.setSdkVer("MAL_17.1.61")
				.setzKey(adzConfig.adzCode)
				.setAdzType(adzConfig.adzType);
	}

	@Override
	public void receiveBidResult(boolean isWinner, double mPrice, String winBidder, Map<String, Object> allUrl) {
		// The base class is told the outcome first; the Mintegral win or loss URLs are only sent
		// when a bid result was stored.
		super.receiveBidResult(isWinner, mPrice, winBidder, allUrl);
		if (resultBidder == null) {
			return;
		}
		notifyDisplayWinner(isWinner, resultBidder.getNurl(), resultBidder.getLurl(), mPrice, winBidder);
	}



	@Override
	public boolean startRequestAd() {
		log(" 广告开始");

		String[] str = adPlatConfig.adIdVals.split(",");
		if (str.length < 3) {
			return false;
		}

		// These locals shadow the fields and only serve validation and logging.
		String mAppid = str[0];
		String mAppKey = str[1];
		String mUnitid = str[2];

		log(" unitid: " + mUnitid);

		if (TextUtils.isEmpty(mAppid) || TextUtils.isEmpty(mUnitid)) {
			return false;
		}

		if (ctx == null || ((Activity) ctx).isFinishing()) {
			return false;
		}

		((Activity) ctx).runOnUiThread(new Runnable() {
			@Override
			public void run() {

				int screenWidth = DensityUtil.getScreenWidth(UserAppHelper.getApplication());
				int screenHeight = DensityUtil.getScreenHeight(UserAppHelper.getApplication());

				mMBBannerView = new MBBannerView(ctx);

				// the banner is loaded with the unit id kept by preLoadBid
				if (screenWidth > screenHeight) {
					mMBBannerView.init(new BannerSize(4, 320, 50), "", MintegralS2SBannerAdapter.this.mUnitid);

				} else {
					mMBBannerView.init(new BannerSize(5, DensityUtil.getScreenWidth(ctx), DensityUtil.dip2px(ctx,56.f)), "", MintegralS2SBannerAdapter.this.mUnitid);

				}

				mMBBannerView.setAllowShowCloseBtn(false);
				mMBBannerView.setRefreshTime(0);

				// Each listener callback is either only logged or forwarded to the matching notify
				// method of the base class.
				mMBBannerView.setBannerAdListener(new BannerAdListener() {
					@Override
					public void closeFullScreen(MBridgeIds ids) {
						log("banner closeFullScreen");
					}

					@Override
					public void onClick(MBridgeIds ids) {
						log("banner Clicked");
						notifyClickAd();
					}

					@Override
					public void onCloseBanner(MBridgeIds ids) {
						log(" onCloseBanner");
						notifyCloseAd();
					}

					@Override
					public void onLeaveApp(MBridgeIds ids) {
						log("banner onLeaveApp");
					}

					@Override
					public void onLoadFailed(MBridgeIds ids, String errorMsg) {
						log("onLoadFailed: " + errorMsg);
						notifyRequestAdFail(-999, errorMsg);
					}

					@Override
					public void onLoadSuccessed(MBridgeIds ids) {
						log("onLoadSuccessed");
						notifyRequestAdSuccess();
					}

					@Override
					public void onLogImpression(MBridgeIds ids) {
						log("onLogImpression");
						notifyShowAd();
					}

					@Override
					public void showFullScreen(MBridgeIds ids) {
						log("banner showFullScreen");
					}

				});
				// Without a payload no load starts, so the request was reported as started but
				// nothing will load.
				if (mMBBannerView != null && !TextUtils.isEmpty(mPayload)) {
					mMBBannerView.loadFromBid(mPayload);
				}
			}
		});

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
				// Any earlier view is cleared first; the layout size follows the same orientation
				// test as init, with landscape converted from 320x50 dp to pixels.
				if (rootView != null) {
					rootView.removeAllViews();
					RelativeLayout.LayoutParams lp = null;

					int screenWidth = DensityUtil.getScreenWidth(UserAppHelper.getApplication());
					int screenHeight = DensityUtil.getScreenHeight(UserAppHelper.getApplication());
					if (screenWidth > screenHeight) {
						lp = new RelativeLayout.LayoutParams(DensityUtil.dip2px(UserAppHelper.getApplication(),320f), DensityUtil.dip2px(UserAppHelper.getApplication(),50f));
					} else {
						lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, DensityUtil.dip2px(UserApp.curApp(), 56));
					}

					lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

					if (mMBBannerView != null) {
						// The banner's request id is what gets recorded as the creative id.
						String creativeId = mMBBannerView.getRequestId();
						log("creativeId:" +  creativeId);
						setCreativeId(creativeId);
						mMBBannerView.setLayoutParams(lp);
						rootView.addView(mMBBannerView);
					}
				}
			}
		});

	}
}
