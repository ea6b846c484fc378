/*
 * Contract for one version-specific bridge to the Google Mobile Ads SDK. Callers can read its API
 * level, minimum and current SDK versions, check support for a context, initialize it, and then
 * build ads for waterfall ad units.
 */
package io.bidmachine.ads.networks.gam_dynamic.versions;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.bidmachine.AdsFormat;
import io.bidmachine.ads.networks.gam_dynamic.AdContext;
import io.bidmachine.ads.networks.gam_dynamic.AdLoader;
import io.bidmachine.ads.networks.gam_dynamic.AdNetworkParams;
import io.bidmachine.ads.networks.gam_dynamic.InternalAd;
import io.bidmachine.protobuf.Waterfall;
import io.bidmachine.utils.version.SdkVersion;

public interface GamAdapter {

    int getApiLevel();

    @NonNull
    SdkVersion getMinVersion();

    @Nullable
    SdkVersion getVersion() throws Throwable;

    boolean isSupported(@NonNull Context context);

    void initialize(@NonNull Context context) throws Throwable;

    @Nullable
    InternalAd createAd(
            @NonNull AdContext context,
            @NonNull AdLoader loader,
            @NonNull AdsFormat adsFormat,
            @NonNull Waterfall.Configuration.AdUnit adUnit,
            @NonNull AdNetworkParams params
    );

}
