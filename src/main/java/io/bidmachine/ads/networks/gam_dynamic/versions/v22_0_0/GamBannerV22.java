/*
 * Wraps a fixed-size Ad Manager banner view behind the banner adapter base class. loadAd creates
 * the view, attaches one listener for load, click and impression events and another for paid
 * events, then starts the request. Load outcomes and revenue pass through owner.post before
 * reaching the callback or notifyPaidEvent, while clicks and impressions are forwarded directly.
 * destroyAd detaches, destroys and clears the shared adView field.
 */
package io.bidmachine.ads.networks.gam_dynamic.versions.v22_0_0;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.admanager.AdManagerAdView;

import io.bidmachine.AdsFormat;
import io.bidmachine.ads.networks.gam_dynamic.AdCallback;
import io.bidmachine.ads.networks.gam_dynamic.AdContext;
import io.bidmachine.ads.networks.gam_dynamic.AdLoadListener;
import io.bidmachine.ads.networks.gam_dynamic.AdLoader;
import io.bidmachine.ads.networks.gam_dynamic.AdNetworkParams;
import io.bidmachine.ads.networks.gam_dynamic.AdResult;
import io.bidmachine.ads.networks.gam_dynamic.BaseBannerAdapter;
import io.bidmachine.protobuf.Waterfall;
import io.bidmachine.utils.AdErrors;

class GamBannerV22 extends BaseBannerAdapter {

    /**
     * Applied to every view made by loadAd and never changes after construction.
     */
    private final AdSize adSize;
    /**
     * Null until loadAd runs and again after destroyAd.
     */
    private AdManagerAdView adView;

    GamBannerV22(
            AdContext context,
            AdLoader loader,
            AdsFormat adsFormat,
            Waterfall.Configuration.AdUnit adUnit,
            AdNetworkParams params,
            AdSize adSize
    ) {
        super(context, loader, adsFormat, adUnit, params);
        this.adSize = adSize;
    }

    @Override
    public void loadAd(Context context, AdLoadListener callback) {
        adView = new AdManagerAdView(context);
        adView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
        adView.setAdUnitId(getAdUnitId());
        // Both listeners are set before loadAd below, so no event from this request can arrive
        // unhandled.
        adView.setAdListener(new BannerAdListener2(this, callback));
        adView.setOnPaidEventListener(new PaidEventListener(this));
        adView.setAdSize(adSize);
        // Returns at once, and the outcome arrives later through BannerAdListener2.
        adView.loadAd(GamAdUtils.createAdRequest(getRequestParams()));
    }

    @Override
    protected View getView() {
        return adView;
    }

    @Override
    protected void destroyAd() {
        if (adView != null) {
            // Detaching the paid listener first keeps a late paid event from reporting revenue for
            // a destroyed view.
            adView.setOnPaidEventListener(null);
            adView.destroy();
            // Clearing the field makes a second destroyAd call do nothing.
            adView = null;
        }
    }

    private static final class PaidEventListener implements OnPaidEventListener {

        private final GamBannerV22 owner;

        private PaidEventListener(
                @NonNull GamBannerV22 owner
        ) {
            this.owner = owner;
        }

        @Override
        public void onPaidEvent(AdValue adValue) {
            // Conversion and notification both run inside the posted task, not in the SDK
            // callback.
            owner.post(() -> reportRevenue(adValue));
        }

        private void reportRevenue(AdValue adValue) {
            owner.notifyPaidEvent(GamAdUtils.toRevenue(adValue));
        }

    }

    private static final class BannerAdListener2 extends AdListener {

        private final GamBannerV22 owner;
        private final AdLoadListener callback;

        private BannerAdListener2(
                @NonNull GamBannerV22 owner,
                @NonNull AdLoadListener callback
        ) {
            this.owner = owner;
            this.callback = callback;
        }

        @Override
        public void onAdLoaded() {
            owner.post(this::onLoadSuccess);
        }

        @Override
        public void onAdFailedToLoad(LoadAdError error) {
            owner.post(() -> onLoadFailure(error));
        }

        @Override
        public void onAdClicked() {
            // With no ad callback set, the click is dropped.
            AdCallback adCallback = owner.getAdCallback();
            if (adCallback != null) {
                adCallback.onAdClicked();
            }
        }

        @Override
        public void onAdImpression() {
            AdCallback adCallback = owner.getAdCallback();
            if (adCallback != null) {
                adCallback.onAdShown();
            }
        }

        @Override
        public void onAdClosed() {}

        @Override
        public void onAdOpened() {}

        private void onLoadSuccess() {
            // Reads owner.adView when the posted task runs, so if destroyAd ran first the result
            // is built from null.
            AdResult adResult = GamAdUtils.createResult(owner.adView);
            // The result is stored on the owner before the listener hears of the load.
            owner.setAdResult(adResult);
            callback.onAdLoaded(owner, adResult);
        }

        private void onLoadFailure(LoadAdError error) {
            // Every SDK failure maps to LOAD_FAILED, with the SDK error attached for detail.
            callback.onAdLoadFailed(owner, GamAdUtils.createLoadError(AdErrors.LOAD_FAILED, error));
        }

    }
}
