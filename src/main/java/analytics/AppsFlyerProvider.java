/*
 * Wraps the AppsFlyer SDK behind one lazily created instance. initialize stores the Application
 * and runs initAppsFlyer, which sets up the conversion listener, device identifiers, logging and
 * consent, and then calls startSdk to start the SDK and begin retrying to read and cache its user
 * id. In delayed-upload mode, reportReady stays false until a four-minute main-thread timer
 * (non-foreign regions only) or triggerDelayedReport sets the customer id and logs the session.
 * Until then reportTimeLevel and reportRevenue drop their events, while handleNextDayStart defers
 * its event through pendingNextDay and flushPendingNextDay. All events go out through logEvent2,
 * whose SDK callbacks can produce af_callback report events.
 */
package analytics;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.appsflyer.AFLogger;
import com.appsflyer.AppsFlyerConsent;
import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.attribution.AppsFlyerRequestListener;
import app.crypto.XorDecoder;
import com.common.common.OnlineConfigAgent;
import com.common.common.UserApp;
import com.common.common.ConfigReader;
import com.common.common.act.v2.ActivityTracker;
import com.common.common.utils.AesUtils;
import com.common.common.utils.AppInfoHelper;
import com.common.common.utils.ChannelHelper;
import com.common.common.utils.DensityUtil;
import com.common.common.utils.DevicesUtils;
import com.common.common.utils.EventReporter;
import com.common.common.utils.LaunchStats;
import com.common.common.utils.LogHelper;
import com.common.common.utils.SharedPreferencesUtil;
import com.common.common.utils.TypeUtil;

import java.util.HashMap;
import java.util.Map;

import attribution.AttributionHandler;
import conversion.ConversionHandler;
import gdpr.ConsentManager;
import tracking.EventLogger;

public class AppsFlyerProvider {

    private static AppsFlyerProvider instance;
    private static final Object lock = new Object();
    private Application application;
    /**
     * Bound to the main looper, so the id retries and the delayed-report timer both run on the
     * main thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private final int maxRetryCount = 10;
    private final int initialRetry = 0;
    /**
     * Starts equal to maxRetryCount, which gives the first scheduled retry a zero delay. Each run
     * then lowers it by one, so at most 10 attempts are made.
     */
    private int retryCount = maxRetryCount;
    /**
     * Null until the first SDK event callback, which reads the online config once and caches the
     * result here.
     */
    Boolean reportEventEnabled;
    protected boolean initialized = false;
    private volatile long startTime;
    /**
     * Set in startSdk. It stays -1 before the start, and elapsedSinceBoot also returns -1 below
     * API 24.
     */
    private volatile long initElapsed = -1L;


    private static final String defaultTag = XorDecoder.xorDecode(new byte[]{}, new byte[]{});
    public static final String secondaryTag = XorDecoder.xorDecode(new byte[]{}, new byte[]{});

    private String cipherKey = null;
    private final String iv = "0000000000000000";
    private final String defaultValue = "";

    protected String appsFlyerId ;
    /**
     * Gate for every reporting method. It is true right after startSdk unless delayed upload was
     * requested, and otherwise becomes true only when the delay ends.
     */
    private boolean reportReady = false;
    private SharedPreferencesUtil getPrefs() {
        return SharedPreferencesUtil.getInstance();
    }
    /**
     * Remembers a next-day start that arrived before reportReady, so it can be replayed once the
     * delay ends.
     */
    private boolean pendingNextDay;

    private void flushPendingNextDay() {
        if (pendingNextDay) handleNextDayStart(UserApp.curApp());
    }

    /**
     * The first run is posted with no delay because retryCount still equals maxRetryCount, and
     * later runs wait 30000 ms. The chain stops once an id is cached or the count reaches zero. If
     * no id ever appears, loads happen at 0 s, 30 s, and so on up to 270 s, which is 10 attempts.
     */
    private void scheduleIdRetry() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                logVerbose("getAppsFlyerIdRetry CURR_RETRY_COUNT "+retryCount);
                loadAppsFlyerId();
                retryCount--;
                if (!TextUtils.isEmpty(appsFlyerId) || retryCount <=0) {
                    return;
                }
                scheduleIdRetry();
            }
        }, retryCount==maxRetryCount?initialRetry:30000);
    }

    /**
     * Prefers the id cached in shared preferences. Otherwise it asks the SDK and stores whatever
     * comes back, even an empty value, which makes the next call query the SDK again.
     */
    private String loadAppsFlyerId() {
        appsFlyerId = getPrefs().getString(application, "APPSFLY_ID", "");
        if (TextUtils.isEmpty(appsFlyerId)) {
            appsFlyerId = AppsFlyerLib.getInstance().getAppsFlyerUID(UserApp.curApp());
            getPrefs().setString(application, "APPSFLY_ID", appsFlyerId);
            logVerbose(appsFlyerId+"");
        }
        return appsFlyerId;
    }

    /**
     * Only called from the logEvent2 callbacks. Any config value that TypeUtil.toInt turns into a
     * nonzero number enables callback reporting for the rest of the process.
     */
    private boolean isEventReportEnabled() {
        if (reportEventEnabled == null) {
            String config = OnlineConfigAgent.getOnlineConfigParams("report_af_event_state");
            reportEventEnabled = TypeUtil.toInt(config, 0) != 0;
        }
        return reportEventEnabled;
    }

    /**
     * Empty fields are left out of the map. A non-numeric errorCode is logged and skipped instead
     * of failing the report. A 250-character error message is cut to its first 198 characters
     * before it is sent.
     */
    private void sendCallbackEvent(String type, String status, String eventName, String errorCode, String error) {
        Map<String, Object> map = new HashMap<>();
        map.put("type", type);
        if (!TextUtils.isEmpty(status)) {
            map.put("status", status);
        }
        if (!TextUtils.isEmpty(eventName)) {
            map.put("name", eventName);
        }
        if (!TextUtils.isEmpty(errorCode)) {
            try {
                map.put("errotype", Integer.parseInt(errorCode));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        if (!TextUtils.isEmpty(error)) {
            error = error.length() > 200 ? error.substring(0, 198) : error;
            map.put("error_msg", error);
        }
        EventReporter.reportEvent("af_callback", map, 1);
    }

    protected static void logDebug(String message) {
        LogHelper.debug("COM" + "-AppsFlyerProvider", message);
    }

    protected static void logInfo(String message) {
        LogHelper.info("COM" + "-AppsFlyerProvider", message);
    }

    protected static void logVerbose(String message) {
        logDebug(message);
    }


    /**
     * Subtracts the process start time in elapsed realtime, so the result is milliseconds since
     * this process started. For example, 50000 minus 48000 gives 2000.
     */
    private static long elapsedSinceBoot(long realtimeMs) {
        int sdkInt = Build.VERSION.SDK_INT;
        if (sdkInt < Build.VERSION_CODES.N) {
            return -1L;
        }
        long bootTime = android.os.Process.getStartElapsedRealtime();
        return realtimeMs - bootTime;
    }

    /**
     * The delay flag must be stored before initAppsFlyer runs, because that method and startSdk
     * both read bdelayReport. A second call returns early and never reconfigures the SDK.
     */
    protected void initialize(Application app, boolean delayUpload) {
        if (initialized) {
            logVerbose("已经初始化AF直接返回");
            return;
        }
        bdelayReport = delayUpload;
        this.application = app;
        logDebug("AppsFlyer init begin ,是否延时:"+delayUpload);
        initAppsFlyer(app);
    }

    /**
     * Does nothing outside foreign regions. With TCF enabled, the SDK collects the consent data
     * itself. Otherwise users in the EEA get GDPR consent built from the two ConsentManager flags,
     * and everyone else is marked as non-GDPR.
     */
    private void applyConsent() {
        if (com.common.common.utils.RegionUtils.isForeign()) {
            if (ConsentManager.isTcfEnabled()) {
                AppsFlyerLib.getInstance().enableTCFDataCollection(true);
            } else {
                AppsFlyerConsent consent;
                if (ConsentManager.isInEea()) {
                    boolean hasConsentForDataUsage = ConsentManager.hasConsentForDataUsage(UserApp.curApp());
                    boolean hasConsentForAdsPersonalization = ConsentManager.hasConsentForAdsPersonalization(UserApp.curApp());
                    logVerbose("In eea hasConsentForDataUsage = " + hasConsentForDataUsage + ", hasConsentForAdsPersonalization = " + hasConsentForAdsPersonalization);
                    consent = AppsFlyerConsent.forGDPRUser(hasConsentForDataUsage, hasConsentForAdsPersonalization);
                } else {
                    logVerbose("Not in eea hasConsentForDataUsage ");
                    consent = AppsFlyerConsent.forNonGDPRUser();
                }
                AppsFlyerLib.getInstance().setConsentData(consent);
            }
        } else {
            logVerbose("local is not in foreign,return !");
        }

    }

    /**
     * Uses the current activity's context when one is tracked and falls back to the Application.
     * Success and failure both report a track_init callback and start the id retry chain.
     */
    private void startSdk() {
        ContextWrapper ctx = ActivityTracker.getInstance().getCurrentContext();
        if (ctx == null) ctx = application;
        startTime = android.os.SystemClock.elapsedRealtime();
        initElapsed = elapsedSinceBoot(startTime);
        AppsFlyerLib.getInstance().start(ctx, null, new AppsFlyerRequestListener() {
            @Override
            public void onSuccess() {
                sendCallbackEvent("track_init", "success", null, null, null);
                scheduleIdRetry();
            }

            @Override
            public void onError(int errorCode, @NonNull String errorDesc) {
                sendCallbackEvent("track_init", "fail", null, errorCode+"", errorDesc);
                scheduleIdRetry();
            }
        });
        // Set only after start is called. This keeps early reporting calls gated in delayed mode.
        reportReady = !bdelayReport;
    }

    /**
     * The SDK key comes from the APPSFLYER_ID config entry. If that entry is empty, the key falls
     * back to decrypt's result.
     */
    protected void initAppsFlyer(Application context) {
        logDebug("开始AF性能事件【performance_AF_INIT_TIME】时间统计");
        String appsflyerId = ConfigReader.getStringConfig("APPSFLYER_ID", decrypt(""));
        if (TextUtils.isEmpty(appsflyerId)) {
            appsflyerId = decrypt("");
        }
        String hostPrefixName = "";
        if (!TextUtils.isEmpty(hostPrefixName)) {
            LogHelper.debug("COM-AppsFlyerProvider", "New af route host make effects!");
            AppsFlyerLib.getInstance().setHost("", "");
        } else {
            LogHelper.debug("COM-AppsFlyerProvider", "Default af route host make effects!");
        }

        // Conversion results go to both AttributionHandler and ConversionHandler, while app-open
        // attribution results go only to AttributionHandler.
        AppsFlyerConversionListener commonAfListener = new AppsFlyerConversionListener() {
            @Override
            public void onConversionDataSuccess(Map<String, Object> data) {
                AttributionHandler.onConversionDataSuccess(data);
                ConversionHandler.onConversionDataSuccess(data);
            }

            @Override
            public void onConversionDataFail(String error) {
                AttributionHandler.onConversionDataFail(error);
                ConversionHandler.onConversionDataFail(error);
            }

            @Override
            public void onAppOpenAttribution(Map<String, String> data) {
                AttributionHandler.onAppOpenAttribution(data);
            }

            @Override
            public void onAttributionFailure(String error) {
                AttributionHandler.onAttributionFailure(error);
            }
        };
        LogHelper.debug("COM-AppsFlyerProvider", "af common listener registered");

        // The SDK must be initialized before ConversionHandler.init, the identifier setup and the
        // logging switches that follow.
        AppsFlyerLib.getInstance().init(appsflyerId, commonAfListener, context);

        ConversionHandler.init(context);
        setDeviceIdentifiers();
        if (UserApp.isDebugVersion() || LogHelper.isLogEnabled()) {
            logDebug("");
            AppsFlyerLib.getInstance().setLogLevel(AFLogger.LogLevel.VERBOSE);
            AppsFlyerLib.getInstance().setDebugLog(true);
        }
        // Delayed mode makes the SDK wait for setCustomerIdAndLogSession. Only non-foreign regions
        // get the four-minute timer, so foreign regions stay gated until triggerDelayedReport is
        // called.
        if (bdelayReport) {
            AppsFlyerLib.getInstance().waitForCustomerUserId(true);
            if(!com.common.common.utils.RegionUtils.isForeign()){
                // Performs the same steps as triggerDelayedReport and then replays any deferred
                // next-day start.
                handler.postDelayed(() -> {
                    applyConsent();
                    delayDone = true;
                    logDebug("延时上报结束");
                    AppsFlyerLib.getInstance().setCustomerIdAndLogSession(DevicesUtils.getUserDeviceId(false) + "|" + AppInfoHelper.getInstance().getUmengAppKey(), application);
                    reportReady = true;
                    logInfo("AppsFlyer init success");
                    flushPendingNextDay();
                }, 4 * 60 * 1000);
            }
        } else {
            // Without a delay, consent and the customer id are set right away, and startSdk marks
            // reporting as ready.
            applyConsent();
            AppsFlyerLib.getInstance().setCustomerUserId(DevicesUtils.getDeviceId() + "|" + AppInfoHelper.getInstance().getUmengAppKey());
            logInfo("AppsFlyer init success");
        }
        // Set before startSdk runs, so a reentrant initialize call returns early.
        initialized = true;
        startSdk();
    }

    /**
     * Only logs the duration; nothing is sent to the SDK.
     */
    protected void onUserDuration(Long duration, int currentHour) {
        logDebug("AF获取用户时长：" + duration);
    }

    /**
     * Events are dropped, not queued, while reporting is gated. Level 3 sends af_level_achieved
     * with af_level=3, then sends time_level_3 both through logSimpleEvent and through
     * EventLogger.
     */
    protected void reportTimeLevel(int level) {
        if (!reportReady) {
            logVerbose("AF延迟没有结束onEventTimeStaticByAppsflyer直接return");
            return;
        }
        UserApp ctx = UserApp.curApp();
        Map<String, Object> map = new HashMap<>();
        map.put("af_level", level);
        logEvent2(ctx, "af_level_achieved", map);

        String eventName = "time_level_" + level;
        logSimpleEvent(ctx, eventName);
        EventLogger.logEvent(eventName, new Bundle());
        logVerbose("上报给AF服务器时长事件级：" + level);
    }


    protected void reportRevenue(Context ctx, Float price, String productId,
                                 String session_token, String expect_currency_type) {
        if (!reportReady) {
            logVerbose("AF延迟没有结束onEventRevenueProtected直接return");
            return;
        }

        // TypeUtil.toFloat falls back to -1 here, which marks the online value as missing. In that
        // case the local config is parsed, and 0.7 is used when that is also missing or
        // unparseable.
        String initialConfig = OnlineConfigAgent.getOnlineConfigParams("revenue_proportion");
        float revenue_proportion = TypeUtil.toFloat(initialConfig, -1);
        if (revenue_proportion == -1f) {
            String afRevenueProportion = ConfigReader.getStringConfig("revenue_proportion", null);
            if (afRevenueProportion != null) {
                try {
                    revenue_proportion = Float.parseFloat(afRevenueProportion);
                } catch (NumberFormatException e) {
                    revenue_proportion = 0.7f;
                }
            } else {
                revenue_proportion = 0.7f;
            }
        }
        Map<String, Object> valueMap = new HashMap<>();
        // The reported revenue is already scaled. A price of 10 with a proportion of 0.7 sends
        // af_revenue 7.0.
        valueMap.put("af_revenue", price * revenue_proportion);
        valueMap.put("af_content_type", productId);
        valueMap.put("af_content_id", session_token);
        valueMap.put("af_currency", expect_currency_type);
        logEvent2(ctx, "in_app_purchase", valueMap);
        logDebug("Appsflyer触发了收入统计contentId/amount/proportion/currency/：" +
                session_token + "," + price + "," + revenue_proportion + "," + expect_currency_type + ";");
    }

    /**
     * Unlike the other reporting methods, this one defers its event until the delay ends instead
     * of dropping it. A launch on day 2 sends day_2_start once and then stores "true" under
     * common_2_day, which stops repeats. Days outside 1 to 7 are never sent.
     */
    protected void handleNextDayStart(Context ctx) {
        if (!reportReady) {
            pendingNextDay = true;
            logVerbose("AF延迟没有结束onEventNextDayStart直接return");
            return;
        }
        pendingNextDay = false;
        int realScene = LaunchStats.getInstance().getLaunchDays(ctx);
        String key = "common_" + realScene + "_day";
        if (TypeUtil.toBoolean(getPrefs().getString(application, key, String.valueOf(false)))) {
            logVerbose(realScene + "日留存已经上报");
            return;
        }
        if (realScene < 1 || realScene > 7) {
            logVerbose("" + realScene + "天打开，不用上报");
            return;
        }
        String eventId = "day_" + realScene + "_start";
        logSimpleEvent(ctx, eventId);
        EventLogger.logEvent(eventId, new Bundle());
        getPrefs().setString(application, key, String.valueOf(true));
    }

    /**
     * The SDK receives a single-entry value map with a count of 1.
     */
    public void logSimpleEvent(Context context, String eventId) {
        Map<String, Object> obj = new HashMap<>();
        obj.put("", 1);
        logEvent2(context, eventId, obj);
    }

    /**
     * A null context drops the event. The SDK callbacks produce send_event report events only when
     * isEventReportEnabled allows it.
     */
    public void logEvent2(Context context, final String eventName, Map<String, Object> valueMap) {
        if (context == null) {
            logVerbose("AF事件上报,ctx为空");
            return;
        }
        AppsFlyerLib.getInstance().logEvent(context, eventName, valueMap, new AppsFlyerRequestListener() {
            @Override
            public void onSuccess() {
                if (isEventReportEnabled()) {
                    sendCallbackEvent("send_event", "success", eventName, null, null);
                }
            }

            @Override
            public void onError(int errorCode, @NonNull String errorDesc) {
                if (isEventReportEnabled()) {
                    sendCallbackEvent("send_event", "fail", eventName, errorCode+"", errorDesc);
                }
            }
        });
        logVerbose("" + eventName + (valueMap != null ? ",param" + valueMap.toString() : ""));

    }

    /**
     * Skipped when the channel is null or contains the checked substring. Otherwise the SDK's own
     * IMEI and Android ID collection is turned off, the values come from DevicesUtils instead, and
     * OAID collection is enabled above API 28.
     */
    protected void setDeviceIdentifiers() {
        //channel
        String tag = ChannelHelper.getInstance().getChannel();
        if (tag != null && !tag.contains("google")) {
            AppsFlyerLib.getInstance().setCollectIMEI(false);
            AppsFlyerLib.getInstance().setCollectAndroidID(false);
            AppsFlyerLib.getInstance().setImeiData(DevicesUtils.getImei());
            AppsFlyerLib.getInstance().setAndroidIdData(DevicesUtils.getAndroidId());
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                AppsFlyerLib.getInstance().setCollectOaid(true);
            }
        }
    }

    /**
     * bdelayReport is set by initialize, and delayDone is set when either the timer or
     * triggerDelayedReport finishes the delay.
     */
    private boolean bdelayReport = false;
    private boolean delayDone = false;
    /**
     * Does nothing unless delayed mode is on and the delay has not yet ended. Otherwise it opens
     * the reporting gate at once and replays any deferred next-day start.
     */
    public void triggerDelayedReport() {
        logVerbose("调用主动触发延时");
        if (!bdelayReport || delayDone) {
            logVerbose("主动触发延时结束失败...delayReport.>" + bdelayReport + "<....isDelayDone>" + delayDone);
            return;
        }
        applyConsent();
        AppsFlyerLib.getInstance().setCustomerIdAndLogSession(DevicesUtils.getUserDeviceId(false) + "|" + AppInfoHelper.getInstance().getUmengAppKey(), application);
        reportReady = true;
        delayDone = true;
        logVerbose("主动触发延时结束....");
        logInfo("AppsFlyer init success");
        flushPendingNextDay();
    }

    public void updateUninstallToken(String token) {
        logDebug("updateServerUninstallToken：" + token);
        AppsFlyerLib.getInstance().updateServerUninstallToken(UserApp.curApp(), token);
    }

    /**
     * The cipher key is derived on the first call and cached, and a failed derivation leaves it
     * null so the next call tries again. Any exception returns defaultValue. The decrypted bytes
     * are turned into a String with the platform default charset.
     */
    public String decrypt(String encryptStr) {
        try {
            if (TextUtils.isEmpty(cipherKey)) {
                cipherKey = AesUtils.decryptToString("", iv, null);
            }
            return new String(AesUtils.decrypt(DensityUtil.decodeBytes(encryptStr), cipherKey, iv));
        } catch (Exception e) {
            e.printStackTrace();
            return defaultValue;
        }
    }

    /**
     * Creates the instance on the first call; every later call returns that same object.
     */
    public static AppsFlyerProvider getInstance() {
        if (instance == null) {
            synchronized (lock.getClass()) {
                if (instance == null) {
                    instance = new AppsFlyerProvider();
                }
            }
        }
        return instance;
    }

}
