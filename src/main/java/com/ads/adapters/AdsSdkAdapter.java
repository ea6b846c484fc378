/*
 * Registers four fixed platform ids for this adapter. It starts the ZMaticoo SDK by passing the
 * application and the raw ad id string to the manager singleton, with no init listener.
 */
package com.ads.adapters;

import android.app.Application;

public class AdsSdkAdapter extends AdsAdapterBase {

    public static final int CONFIG_APP_KEY = 0;
    public static final int CONFIG_LENGTH = 2;
    public static final int CONFIG_PLACEMENT_ID = 1;

    public static final int[] PLAT_IDS = {256, 257, 258, 259};

    @Override
    public int[] getPLAT_IDS() {
        return PLAT_IDS;
    }


    @Override
    public void initAdsSdk(Application application, String adIdValue) {
        ZMaticooSdkManager.getInstance().initSDK(application, adIdValue, null);
    }
}
