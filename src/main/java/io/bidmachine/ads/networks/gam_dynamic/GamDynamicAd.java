/*
 * Base class for ads that can be displayed. show passes the request to the UI thread, where
 * runShow marks the ad as Showing and then calls the subclass's doShow. Any throwable from either
 * step is reported and sent to the listener's onError.
 */
package io.bidmachine.ads.networks.gam_dynamic;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.UiThread;

import io.bidmachine.AdsFormat;
import io.bidmachine.core.ErrorReporter;
import io.bidmachine.core.UiThreadExecutor;
import io.bidmachine.protobuf.Waterfall;
import io.bidmachine.utils.ErrorUtils;

public abstract class GamDynamicAd extends InternalAd {

    public GamDynamicAd(
            @NonNull AdContext context,
            @NonNull AdLoader adLoader,
            @NonNull AdsFormat adsFormat,
            @NonNull Waterfall.Configuration.AdUnit adUnit,
            @NonNull AdNetworkParams adNetworkParams) {
        super(context, adLoader, adsFormat, adUnit, adNetworkParams);
    }

    /**
     * Final, so subclasses can change how an ad is displayed only through doShow.
     */
    public final void show(@NonNull final Activity activity, @NonNull final AdShowListener adShowListener) {
        UiThreadExecutor.run(() -> runShow(activity, adShowListener));
    }

    private void runShow(Activity activity, AdShowListener adShowListener) {
        try {
            // Status is set before doShow, so the ad already counts as Showing while the subclass
            // displays it, and it stays Showing if doShow throws.
            setStatus(Status.Showing);
            doShow(activity, adShowListener);
        } catch (final Throwable t) {
            ErrorReporter.report(t);
            // Any failure while showing is passed on to the listener as an error
            adShowListener.onError(ErrorUtils.create("Exception showing InternalAd object", t));
        }
    }

    /**
     * Called only from runShow, which catches anything thrown here.
     */
    @UiThread
    protected abstract void doShow(@NonNull Activity activity, @NonNull AdShowListener adShowListener) throws Throwable;
}
