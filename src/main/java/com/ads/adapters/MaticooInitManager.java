/*
 * Initializes the Maticoo ad SDK once per process through a lazily created singleton.
 * initPlatforSDK builds the SDK configuration from the base class's FIRSTID app key and any extras
 * stored by setLocalParam, then picks an Activity and applies GDPR consent. It then starts
 * MaticooAds.init and reports the outcome through the base class's OnInitSuccess and OnInitFaile
 * callbacks. setLocalParam must run before initPlatforSDK, because the extras are read only while
 * the configuration is being built.
 */
package com.ads.adapters;

import android.app.Activity;
import android.content.Context;

import com.common.common.UserAppHelper;
import com.jh.utils.GdprConfigUtil;
import com.jh.utils.GdprConsentUtil;
import com.maticoo.sdk.InitConfiguration;
import com.maticoo.sdk.core.InitCallback;
import com.maticoo.sdk.core.MaticooAds;
import com.zmaticoo.sdk.flow.model.ComponentError;

import java.util.Map;

public class MaticooInitManager extends BaseInitManager{
    /**
     * Stays null until the first getInstance call and is then shared by all callers.
     */
    private static MaticooInitManager instance;
    /**
     * Returned unchanged by getProhibitedAdzPlatId for the base class to consult.
     */
    private int[] PROHIBITED_ADZ_PLAT_ID = {163};

    private MaticooInitManager() {
        TAG = "ZMaticooInitManager ";
    }

    /**
     * Optional extras for the SDK configuration; null means the builder gets no localExtra.
     */
    private Map<String, Object> localParams;

    public static MaticooInitManager getInstance() {
        // Double-checked creation: the second null test inside the lock stops two threads that
        // both passed the first test from each building an instance.
        if (instance == null) {
            synchronized (MaticooInitManager.class) {
                if (instance == null) {
                    instance = new MaticooInitManager();
                }
            }
        }
        return instance;
    }

    @Override
    public int[] getProhibitedAdzPlatId() {
        return PROHIBITED_ADZ_PLAT_ID;
    }

    @Override
    public void initPlatforSDK(Context ctx) {
        InitConfiguration.Builder builder = new InitConfiguration.Builder()
                .appKey(FIRSTID)
                .logEnable(false);
        if (localParams != null) {
            builder.localExtra(localParams);
        }
        InitConfiguration config = builder.build();
        // The SDK is started with an Activity: the given context is used if it is one, otherwise
        // the app helper's context is cast to Activity.
        Activity activity = null;
        if(ctx instanceof  Activity){
            activity = (Activity) ctx;
        }else{
            activity = (Activity) UserAppHelper.getInstance().getContext();
        }
        // Reports failure with an empty message and never calls MaticooAds.init when no live
        // Activity is available.
        if (activity == null || activity.isFinishing()) {
            OnInitFaile("");
            return;
        }
        boolean personalized = false;
        boolean isInEURegion = false;
        // With the GDPR check active, consent is passed as true only when the user is in the EEA
        // and allows personalized ads, false when in the EEA without that permission, and not set
        // at all outside the EEA. Without the check, consent is always true.
        if(isExecuteStableGDPR(ctx)){
            isInEURegion = GdprConsentUtil.getInstance().isLocationEea(ctx);
            personalized = GdprConsentUtil.getInstance().isAllowPersonalAds(ctx);
            if (isInEURegion) {
                if (personalized) {
                    MaticooAds.setGDPRConsent(true);
                } else {
                    MaticooAds.setGDPRConsent(false);
                    personalized = false;
                }
            } else {
                personalized = false;
            }
        }else{
            personalized = true;
            MaticooAds.setGDPRConsent(true);
        }
        // personalized is used only in this log line; it does not reach the SDK call below.
        log(" UmpDialogUtil setHasUserConsent " + personalized + " getGDPRCustom "
                + GdprConfigUtil.getInstance().getGDPRCustom() + " isLocationEea " + GdprConsentUtil.getInstance().isLocationEea(ctx));

        // Both SDK outcomes go straight to the base class, so initialization state is tracked
        // there.
        MaticooAds.init(activity, config, new InitCallback() {
            @Override
            public void onSuccess() {
                OnInitSuccess("");
            }

            @Override
            public void onError(ComponentError componentError) {
                OnInitFaile(componentError);
            }

        });
    }

    public void setLocalParam(Map<String, Object> localParams) {
        this.localParams = localParams;
    }
}
