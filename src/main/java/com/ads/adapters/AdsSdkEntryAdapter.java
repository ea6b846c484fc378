/*
 * Declares the fixed platform ids this adapter serves, and forwards SDK initialization and
 * privacy-state updates to the AdSdkManager singleton, sending privacy updates only after the
 * manager reports it is initialized.
 */
package com.ads.adapters;

import android.app.Application;

public class AdsSdkEntryAdapter extends AdsAdapterBase {

    public static final int PLAT_IDS[] = new int[]{744,885,284,891};

    @Override
    public int[] getPLAT_IDS() {
        return PLAT_IDS;
    }

    @Override
    public void initAdsSdk(Application ctx, String appId) {
        AdSdkManager.getInstance().initSDK(ctx, appId, null);
    }

    @Override
    public void updatePrivacyStates() {
        if (AdSdkManager.getInstance().isInit()) {
            AdSdkManager.getInstance().updatePrivacyStates();
        }
    }
}
