/*
 * Keeps one TradPlus interstitial or rewarded ad in a cache entry under adsKey until the load
 * succeeds, fails or runs past a deadline. Each constructor posts a 50-second timeout on the
 * main-thread Handler and then attaches its listener to the ad. A load callback cancels the
 * timeout and either stores the ad info or asks TradplusAdsCache to drop the entry. If the timeout
 * fires first, it sets isDeadLine and drops the entry, and any load callback after that does
 * nothing. Callers read isLoadAds and getAdInfo to decide whether the cached ad is usable.
 */
package com.ads.adapters;

import android.os.Handler;
import android.os.Looper;

import com.jh.utils.LogUtil;
import com.tradplus.ads.base.bean.TPAdError;
import com.tradplus.ads.base.bean.TPAdInfo;
import com.tradplus.ads.open.interstitial.InterstitialAdListener;
import com.tradplus.ads.open.interstitial.TPInterstitial;
import com.tradplus.ads.open.reward.RewardAdListener;
import com.tradplus.ads.open.reward.TPReward;

public class CachedTradPlusAd {

    private final String TAG = "TradplusAds";

    /**
     * The delay is in milliseconds, so 50000 gives the ad 50 seconds to report a load result.
     */
    private final int DEADLINE_TIMEOUT = 50000;

    private String adsKey = "";

    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Set only by the timeout runnable and never cleared, so after it fires this instance ignores
     * every later load callback.
     */
    private boolean isDeadLine;

    /**
     * Becomes true only when onAdLoaded delivers non-null info before the deadline, and false
     * again on a load failure.
     */
    private boolean isLoadAds = false;

    private TPAdInfo tpAdInfo;

    private TPInterstitial tpInterstitial;
    private TPReward tpReward;

    /**
     * Captured in milliseconds when the instance is created, unless the setter below replaces it.
     */
    private double startRotaRequestTime = System.currentTimeMillis();

    /**
     * Only onAdFailed and onAdLoaded change state; the display callbacks are intentionally empty
     * here.
     */
    private InterstitialAdListener intListener = new InterstitialAdListener() {
        @Override
        public void onAdClicked(TPAdInfo tpAdInfo) {
        }

        @Override
        public void onAdClosed(TPAdInfo tpAdInfo) {
        }

        @Override
        public void onAdFailed(TPAdError tpAdError) {
            log("onAdLoadFailed intListener isDeadLine " + isDeadLine);
            // Past the deadline the cache entry has already been dropped, so a late failure must
            // not drop it again.
            if (isDeadLine) {
                return;
            }
            onAdCacheFail();
        }

        @Override
        public void onAdImpression(TPAdInfo tpAdInfo) {
        }

        @Override
        public void onAdLoaded(TPAdInfo tpAdInfo) {
            log("onAdLoaded intListener isDeadLine " + isDeadLine);
            if (isDeadLine) {
                return;
            }
            onAdCache(tpAdInfo);
        }

        @Override
        public void onAdVideoEnd(TPAdInfo tpAdInfo) {
        }

        @Override
        public void onAdVideoError(TPAdInfo tpAdInfo, TPAdError tpAdError) {
        }

        @Override
        public void onAdVideoStart(TPAdInfo tpAdInfo) {
        }
    };

    private RewardAdListener videoListener = new RewardAdListener() {
        @Override
        public void onAdClicked(TPAdInfo tpAdInfo) {

        }

        @Override
        public void onAdClosed(TPAdInfo tpAdInfo) {

        }

        @Override
        public void onAdFailed(TPAdError tpAdError) {
            log("onAdLoadFailed videoListener isDeadLine " + isDeadLine);
            if (isDeadLine) {
                return;
            }
            onAdCacheFail();
        }

        @Override
        public void onAdImpression(TPAdInfo tpAdInfo) {

        }

        @Override
        public void onAdLoaded(TPAdInfo tpAdInfo) {
            log("onAdLoaded videoListener isDeadLine " + isDeadLine);
            if (isDeadLine) {
                return;
            }
            onAdCache(tpAdInfo);
        }

        @Override
        public void onAdReward(TPAdInfo tpAdInfo) {

        }

        @Override
        public void onAdVideoEnd(TPAdInfo tpAdInfo) {

        }

        @Override
        public void onAdVideoError(TPAdInfo tpAdInfo, TPAdError tpAdError) {

        }

        @Override
        public void onAdVideoStart(TPAdInfo tpAdInfo) {

        }
    };

    /**
     * The timeout is posted before the listener is attached, so the deadline starts counting even
     * if the ad has already begun loading.
     */
    public CachedTradPlusAd(String adsKey, TPReward tpReward) {
        log(" create timeOut MaxAds  adsKey " + adsKey);
        this.adsKey = adsKey;
        putDeadLineTimeOutRunnable();

        this.tpReward = tpReward;
        this.tpReward.setAdListener(videoListener);
    }

    public CachedTradPlusAd(String adsKey, TPInterstitial tpInterstitial) {
        log(" create timeOut MaxAds  adsKey " + adsKey);
        this.adsKey = adsKey;
        putDeadLineTimeOutRunnable();

        this.tpInterstitial = tpInterstitial;
        this.tpInterstitial.setAdListener(intListener);
    }

    private void log(String msg) {
        LogUtil.LogDByDebug(TAG + msg);
    }

    /**
     * Cancels the deadline first so a successful load cannot later be undone by the timeout; null
     * info is treated as unusable and the entry is dropped, with isLoadAds left unchanged.
     */
    private void onAdCache(TPAdInfo tpAdInfo) {
        log("onAdCache adInfo " + tpAdInfo);
        removeDeadLineTimeOutRunnable();
        if (tpAdInfo == null) {
            removeCacheInstance();

        } else {
            this.tpAdInfo = tpAdInfo;
            isLoadAds = true;
        }
    }

    private void onAdCacheFail() {
        log("onAdCacheFail");
        // The timeout is cancelled before the entry is removed, so the removal happens once for
        // this failure rather than again at the deadline.
        removeDeadLineTimeOutRunnable();
        isLoadAds = false;
        removeCacheInstance();
    }

    // Drops the cached instance if no load result arrives before the deadline
    private Runnable deanLineTimeOutRunnable = new Runnable() {
        @Override
        public void run() {
            log("deanLineTimeOutRunnable");
            // The flag is set before removal so that any load callback arriving afterwards takes
            // the early return in the listeners.
            isDeadLine = true;
            removeCacheInstance();
        }
    };

    private void putDeadLineTimeOutRunnable() {
        // Because the handler uses the main looper, the runnable always executes on the main
        // thread.
        handler.postDelayed(deanLineTimeOutRunnable, DEADLINE_TIMEOUT);
    }

    private void removeCacheInstance() {
        log("removeCacheInstance ");
        TradplusAdsCache.removeTradplusAds(adsKey);

    }

    private void removeDeadLineTimeOutRunnable() {
        log("removeDeadLineTimeOutRunnable");
        // If the runnable has already run or was never posted, removeCallbacks has no effect.
        handler.removeCallbacks(deanLineTimeOutRunnable);
    }

    protected TPAdInfo getAdInfo() {
        return tpAdInfo;
    }

    public double getStartRotaRequestTime() {
        return startRotaRequestTime;
    }

    public TPInterstitial getTpInterstitial() {
        return tpInterstitial;
    }

    public TPReward getTpReward() {
        return tpReward;
    }

    protected boolean isLoadAds() {
        return isLoadAds;
    }

    public void setStartRotaRequestTime(double startRotaRequestTime) {
        this.startRotaRequestTime = startRotaRequestTime;
    }


}
