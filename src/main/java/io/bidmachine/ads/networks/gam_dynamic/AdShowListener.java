/*
 * Callback for showing an ad; it adds shown and closed events to the error callback it inherits.
 */
package io.bidmachine.ads.networks.gam_dynamic;

public interface AdShowListener extends AdCallback {
    void onAdShown();
    void onAdClosed();
}
