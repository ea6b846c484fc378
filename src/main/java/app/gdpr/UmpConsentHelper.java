/*
 * Drives Google UMP consent through one shared instance: it requests a consent info update, loads
 * and shows the consent form when required, or shows the privacy options form, then reports back
 * through NewGDPRDelegate.onComplete. After each outcome, updateConsent reads
 * IABTCF_PurposeConsents from the default shared preferences, caches the EEA flag and the consent
 * flag, and persists them under the module_gdpr_ump tag. isEur and hasUserConsent return the
 * cached values, falling back to the persisted ones. A 3-second main-thread timeout can complete
 * the delegate early; timedOut then stops the later dismissal and failure callbacks from
 * completing it again.
 */
package app.gdpr;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.common.common.ConfigReader;
import com.common.common.act.v2.ActController;
import com.common.common.utils.DebugLogger;
import com.common.common.utils.SharedPreferencesUtil;
import com.common.common.workmanager.ExecutorFactory;
import com.common.common.workmanager.NamedRunnable;
import com.common.game.GameBridge;
import com.common.route.privacy.NewGDPRDelegate;
import com.common.route.privacy.UmpResultListener;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

import java.util.HashMap;

import analytics.EventReporter;

public class UmpConsentHelper {

    /**
     * Created lazily by getInstance.
     */
    private static UmpConsentHelper instance;
    /**
     * Notified only from updateConsent's source-1 branch, when no consent string was stored before
     * and the EEA flag is true.
     */
    private UmpResultListener resultListener;
    /**
     * Null until updateConsent receives a non-null flag; while null, isEur falls back to the
     * persisted value.
     */
    private Boolean locationInEur = null;
    /**
     * Null until the first updateConsent with a context; while null, hasUserConsent falls back to
     * the persisted value, default true.
     */
    private Boolean userConsent = null;
    /**
     * On a SanYi project the first call to showPrivacyOptions requests consent information
     * instead of showing the privacy options form.
     */
    private boolean firstRequestPending = true;

    /**
     * Read once, when the singleton is built.
     */
    private final boolean sanYiProj = ConfigReader.getBooleanConfig("SanYiProj", false);
    /**
     * Only the request timeout sets this, and each request clears it when it starts; while true,
     * that request's dismissal and failure callbacks skip onComplete.
     */
    boolean timedOut;
    /**
     * Last IABTCF_PurposeConsents value read; it starts null, and TextUtils.isEmpty treats null
     * and "" alike as no consent string yet.
     */
    String purposeConsents;

    private UmpConsentHelper() {
    }

    /**
     * Source 1 is sent after a request when a form is available and the activity is not finishing;
     * source 2 is sent after the privacy options form closes without error.
     */
    final void reportShowResult(int source) {
        HashMap<String, Object> map = new HashMap<>(2);
        map.put("ump_show", source);
        log("properties: " + map);
        EventReporter.report("gdpr_ump_result", map, 1);
    }

    /**
     * Source 1 is labelled launcher and every other value game; it shares the event name with
     * reportShowResult but uses different keys.
     */
    private void reportResult(int source, String result) {
        HashMap<String, Object> map = new HashMap<>(4);
        if (source == 1) {
            map.put("name", "launcher");
        } else {
            map.put("name", "game");
        }
        map.put("result", result);
        log("properties: " + map);
        EventReporter.report("gdpr_ump_result", map, 1);
    }

    /**
     * Sources are 0 after a request (no reporting), 1 after the required consent form closes, and
     * 2 after the privacy options form closes; a null context makes the call a no-op.
     */
    final synchronized void updateConsent(Boolean isInEUR, final Context context, int source) {
        String purposeConsents = "";
        if (context != null) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            try {
                // A failing read, for example a non-string value under this key, leaves the local
                // string empty.
                purposeConsents = preferences.getString("IABTCF_PurposeConsents", "");
            } catch (Exception e) {
                // ignore
            }

            // Compares against the previously stored field, so the launcher report fires only
            // until a non-empty string has been saved; the source-1 callers pass a non-null
            // isInEUR, which the unboxing here requires.
            if (source == 1 && TextUtils.isEmpty(this.purposeConsents)) {
                reportResult(source, purposeConsents);
                if (resultListener != null && isInEUR) {
                    resultListener.onResult();
                }
            } else if (source == 2) {
                reportResult(source, purposeConsents);
            }


            // Stored only after the check above, which needs the prior value.
            this.purposeConsents = purposeConsents;
            // Only an exact "0" means no consent: "0" gives false, while "" or "1011" give true.
            userConsent = !"0".equals(purposeConsents);
            // The privacy options path passes null, which keeps the EEA flag from the last
            // request.
            if (isInEUR != null) {
                locationInEur = isInEUR;
            }

            log("mLocationInEUR: " + locationInEur + " mUserConsent: " + userConsent);
            if (locationInEur != null) {
                // Persisted so isEur has an answer in later sessions before any request completes.
                SharedPreferencesUtil.getInstance().setBooleanWithTag("module_gdpr_ump", "ump_is_eur", locationInEur);
            }

            // The flag was just assigned above, so this write happens on every call that has a
            // context.
            if (userConsent != null) {
                SharedPreferencesUtil.getInstance().setBooleanWithTag("module_gdpr_ump", "ump_user_consent", userConsent);
            }
        }
    }

    final void reportRequestDuration(double duration, boolean succ) {
        HashMap<String, Object> map = new HashMap<>(4);
        map.put("result", succ ? "success" : "fail");
        // Elapsed wall-clock milliseconds measured from before requestConsentInfoUpdate.
        map.put("_duration", duration);

        log("properties: " + map);
        EventReporter.report("gdpr_ump_request_duration", map, 1);
    }

    final void log(String log) {
        DebugLogger.log("UmpHelper", log);
    }

    /**
     * Shows the UMP privacy options form and reports the result to the delegate.
     * On a SanYi project the first call requests consent information instead.
     */
    public void showPrivacyOptions(final Context context, final int requestCode, final String requestId, final NewGDPRDelegate delegate) {

        // For a non-Activity context nothing happens and the delegate is never called.
        if (context instanceof final Activity activity) {
            // The flag is cleared first, so only the first call on a SanYi project requests
            // consent and later calls show the form; requestConsentIfNeeded skips SanYi projects,
            // so this is where their request happens.
            if (sanYiProj && firstRequestPending) {
                firstRequestPending = false;
                requestConsentInfo(context, delegate);
            } else {
                UserMessagingPlatform.showPrivacyOptionsForm(
                    activity,
                    new ConsentForm.OnConsentFormDismissedListener() {
                        @Override
                        public void onConsentFormDismissed(@Nullable FormError formError) {
                            // On success the consent is refreshed with source 2 and the call
                            // completes with code 0; on error the form's code and message are
                            // passed through and the cached consent is left as it was.
                            if (formError == null) {
                                reportShowResult(2);
                                updateConsent(null, context, 2);
                                delegate.onComplete(requestCode, 0, "onConsentFormDismissed");
                            } else {
                                log("onConsentFormDismissed, formError getErrorCode: " + formError.getErrorCode()
                                    + ", getMessage: " + formError.getMessage());
                                delegate.onComplete(requestCode, formError.getErrorCode(), formError.getMessage());
                            }
                        }
                    });
            }
        }
    }

    // request UMP
    public void requestConsentInfo(final Context context, final NewGDPRDelegate delegate) {
        // Set tag for under age of consent. false means users are not under age
        // of consent.
        ConsentRequestParameters params = new ConsentRequestParameters.Builder()
            .setTagForUnderAgeOfConsent(false)
            .build();

        final ConsentInformation consentInformation = UserMessagingPlatform.getConsentInformation(context);
        final Handler handler = new Handler(Looper.getMainLooper());
        // Reset for each request, so a timeout from an earlier request does not suppress this
        // one's completion.
        timedOut = false;
        // If no response cancels it within 3000 ms, the delegate completes with "Timeout"; a
        // response that arrives later still updates consent, but its dismissal or failure callback
        // skips onComplete.
        if (!ActController.getInstance().isTimeoutDisabled()) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    log("requestTimeOut ");
                    timedOut = true;
                    delegate.onComplete(0, 0, "Timeout");
                }
            }, 3000L);
        }

        if (context instanceof Activity) {
            final long start = System.currentTimeMillis();
            consentInformation.requestConsentInfoUpdate(
                (Activity) context,
                params,
                new ConsentInformation.OnConsentInfoUpdateSuccessListener() {
                    @Override
                    public void onConsentInfoUpdateSuccess() {
                        log("onConsentInfoUpdateSuccess ");
                        // Only the timeout was posted to this handler, so clearing all its
                        // messages cancels just that timeout.
                        handler.removeCallbacksAndMessages(null);
                        final double requestDuration = System.currentTimeMillis() - start;

                        // Runs on a cached executor, concurrently with the form load below;
                        // locking the instance keeps the update and the show check together
                        // against other updateConsent calls.
                        ExecutorFactory.executeCached(new NamedRunnable("UmpHelper") {
                            @Override
                            protected void execute() {
                                reportRequestDuration(requestDuration, true);
                                synchronized (UmpConsentHelper.this) {
                                    // Form availability stands in as the EEA flag here.
                                    updateConsent(consentInformation.isConsentFormAvailable(), context, 0);
                                    // An empty consent string with a form available means the form
                                    // should appear, so a show is reported unless the activity is
                                    // finishing.
                                    if (TextUtils.isEmpty(purposeConsents) && consentInformation.isConsentFormAvailable()) {
                                        // 判断 activity 是否已结束
                                        if (context != null && !((Activity) context).isFinishing()) {
                                            reportShowResult(1);
                                        }
                                    }
                                }
                            }
                        });

                        // Load and show the consent form if it is required.
                        UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                            (Activity) context,
                            new ConsentForm.OnConsentFormDismissedListener() {
                                @Override
                                public void onConsentFormDismissed(@Nullable FormError loadAndShowError) {
                                    log("onConsentFormDismissed ");
                                    // Source 1 may send the launcher report and fire
                                    // resultListener.
                                    updateConsent(consentInformation.isConsentFormAvailable(), context, 1);
                                    // Reads the EEA flag that the update just cached.
                                    GameBridge.setEurUser(isEur(context));
                                    if (!timedOut) {
                                        delegate.onComplete(0, 0, "onConsentFormDismissed");
                                    }
                                }
                            }
                        );
                    }
                },
                new ConsentInformation.OnConsentInfoUpdateFailureListener() {
                    @Override
                    public void onConsentInfoUpdateFailure(@NonNull FormError formError) {
                        log("onConsentInfoUpdateFailure ");
                        handler.removeCallbacksAndMessages(null);

                        // Measured the same way as on success, then reported as a failure.
                        final double requestDuration = System.currentTimeMillis() - start;

                        ExecutorFactory.executeCached(new NamedRunnable("UmpHelper") {
                            @Override
                            protected void execute() {
                                reportRequestDuration(requestDuration, false);
                                // updateConsent is itself synchronized, so this needs no outer
                                // lock.
                                updateConsent(consentInformation.isConsentFormAvailable(), context, 0);
                                GameBridge.setEurUser(isEur(context));
                            }
                        });

                        // Completes at once on the callback thread, possibly before the background
                        // update has finished.
                        if (!timedOut) {
                            delegate.onComplete(0, 0, "onConsentInfoUpdateFailure");
                        }
                    }
                }
            );
        } else {
            // Without an activity the timeout is cancelled and the delegate completes at once.
            handler.removeCallbacksAndMessages(null);
            delegate.onComplete(0, 0, "Activity 为空");
        }
    }

    /**
     * Requests consent information and shows the consent form if required.
     * Skipped on SanYi projects.
     */
    public void requestConsentIfNeeded(final Context context, final NewGDPRDelegate delegate) {

        // SanYi projects request consent on their first showPrivacyOptions call instead.
        if (sanYiProj) {
            delegate.onComplete(0, 0, "sanyi proj, skip.");
            return;
        }

        requestConsentInfo(context, delegate);
    }

    // 是否在欧盟区域
    public boolean isEur(final Context context) {
        if (context != null) {
            // A null context returns false; otherwise, before any update this session, the
            // persisted flag is used, defaulting to false.
            if (locationInEur == null) {
                return SharedPreferencesUtil.getInstance().getBooleanWithTag("module_gdpr_ump", "ump_is_eur", false);
            }
            return locationInEur;
        }
        return false;
    }

    // 是否同意
    public boolean hasUserConsent(final Context context) {
        if (context != null) {
            // A null context returns true, and the persisted fallback also defaults to true.
            if (userConsent == null) {
                return SharedPreferencesUtil.getInstance().getBooleanWithTag("module_gdpr_ump", "ump_user_consent", true);
            }
            return userConsent;
        }
        return true;
    }

    public void setResultListener(UmpResultListener resultListener) {
        this.resultListener = resultListener;
    }

    public static synchronized UmpConsentHelper getInstance() {
        // Returns the same instance on every call after the first.
        if (instance == null) {
            synchronized (UmpConsentHelper.class) {
                if (instance == null) {
                    instance = new UmpConsentHelper();
                }
            }
        }
        return instance;
    }

}
