/*
 * Runs Moloco SDK initialization as a process-wide singleton and maps TradPlus privacy flags onto
 * Moloco privacy settings. initSDK stores the app key and name from the settings. It then either
 * reports success at once, defers to the base class's pending-init bookkeeping, or starts
 * initialization and reports the result with sendResult. suportGDPR runs after every successful
 * start and translates consent, COPPA and CCPA values into one PrivacySettings object.
 */
package com.tradplus.ads.moloco;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.ads.adapters.SdkInitHelper;
import com.ads.adapters.MolocoSdkManager;
import com.moloco.sdk.publisher.Moloco;
import com.moloco.sdk.publisher.privacy.MolocoPrivacy;
import com.tradplus.ads.base.adapter.TPInitMediation;

import java.util.Map;

public class MolocoInitManager extends TPInitMediation {
    /**
     * Created lazily under the class lock in getInstance and shared by every adapter instance.
     */
    private static MolocoInitManager sInstance;
    private final static String TAG = "Moloco";
    private String mAppKey;
    private String mName;

    public static synchronized MolocoInitManager getInstance() {
        if (sInstance == null) {
            sInstance = new MolocoInitManager();
        }
        return sInstance;
    }


    @Override
    public String getNetworkVersionCode() {
        return getVersionString(com.moloco.sdk.BuildConfig.class, "SDK_VERSION_NAME");
    }

    @Override
    public String getNetworkVersionName() {

        return mName;
    }

    @Override
    public void initSDK(Context context, Map<String, Object> localParams,
                        Map<String, String> mediationSettings,
                        InitCallback callback) {
        // The app key and name are kept from earlier calls whenever the settings map is null or
        // empty.
        if (mediationSettings != null && mediationSettings.size() > 0) {
            mAppKey = mediationSettings.get("AppKey");
            if (mediationSettings.containsKey("name")) {
                mName = mediationSettings.get("name");
            }
        }
        // If isInited is true, the callback fires synchronously. The next branch runs only when
        // hasInit returns false.
        if (isInited(mAppKey)) {
            callback.onSuccess();
        } else if (!hasInit(mAppKey, callback)) {
            // If the SDK is already up, only the privacy settings are applied before success is
            // reported, with no second SDK init call.
            if(Moloco.isInitialized()){
                suportGDPR(context,localParams);
                sendResult(mAppKey, true);
            }else {
                MolocoSdkManager.getInstance().initSDK(context, mAppKey, new SdkInitHelper.InitListener() {
                    @Override
                    public void onInitFail(Object initError) {
                        Log.i(TAG, "Moloco SDK failed to initialize with error: ");
                        // Failure is reported with an empty code and the fixed message
                        // "Initialization.FAILURE".
                        sendResult(mAppKey, false, "", "Initialization.FAILURE");
                    }

                    @Override
                    public void onInitSucceed(Object initSuccess) {
                        Log.i(TAG, "Moloco SDK initialized: ");
                        suportGDPR(context, localParams);
                        sendResult(mAppKey, true);
                    }
                });
            }

        }
    }
    @Override
    public void suportGDPR(Context context, Map<String, Object> localParams) {

        // With null or empty local params, privacy settings are left untouched.
        if(localParams != null && localParams.size() > 0){
            boolean consentStatus = true;
            boolean tfcdStatus = false;
            // Defaults without signals are consent true, child-directed false and no-sell true.
            // Because the third argument is !noSell, a CCPA value of true gives false there.
            boolean noSell = true;
            if(checkGoogleUMP(localParams)){
                Boolean bGoogleConsent = updateUserConsent(localParams);
                if(bGoogleConsent != null){
                    consentStatus = bGoogleConsent;
                }
            }

            Boolean bCOPPA = updateCOPPA(localParams);
            if(bCOPPA != null){
                tfcdStatus = bCOPPA;
            }
            Boolean bCCPA = updateCCPA(localParams);
            if(bCCPA!= null){
                noSell = bCCPA;
            }
            MolocoPrivacy.PrivacySettings newPrivacySettings = new MolocoPrivacy.PrivacySettings(
                    consentStatus, tfcdStatus, !noSell);
            // Update privacy settings on MolocoPrivacy object.
            MolocoPrivacy.setPrivacy(newPrivacySettings);
        }
    }

    // Only falls back to the consent flag when no TC string has been supplied
    private boolean checkGoogleUMP(Map<String, Object> localParams){
        if(localParams.containsKey("IABTCF_TCString")){
            String tcString =  (String) localParams.get("IABTCF_TCString");
            Log.i("privacylaws","Moloco TCString: " + tcString);
            // Returns true when the TC string is null or empty, so an actual TC string stops the
            // consent flag from being read.
            return TextUtils.isEmpty(tcString);
        }
        return true;
     }
}
