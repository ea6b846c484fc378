/*
 * Connects the host app's ad layer to the TradPlus SDK for banner, hot splash and cold splash ads.
 * The interstitial and video entry points do nothing or return false. Each init entry parses a
 * comma-separated app key and placement id from its config and starts the SDK once through
 * AdSdkManager. It builds TPBanner and TPSplash objects only once the SDK has reported success;
 * the needLoadBanner and needLoadSplash flags replay requests that arrived during initialization.
 * The three ad listeners forward SDK events to the host listeners and send request, fill, show,
 * click and revenue reports, with many of those reports limited to main-network ad sources. Hot
 * splash reloads use backoff on a main-looper Handler, and a second handler posts show-timeout
 * reports that impression callbacks cancel; appKey, appPid, mContext and the start times are
 * shared fields that every entry point overwrites.
 */
package com.jh.manager;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;

import com.common.common.EventReporter;
import com.common.common.UserApp;
import com.common.common.UserAppHelper;
import com.common.common.utils.ChannelUtil;
import com.common.common.utils.DensityUtil;
import com.common.common.utils.NewEventUtil;
import com.ads.adapters.AdSdkManager;
import com.ads.adapters.SdkInitHelper;
import com.jh.report.MediationReport;
import com.jh.report.ReportManager;
import com.jh.sdk.ConfigManager;
import com.jh.sdk.GameManager;
import com.jh.sdk.LevelTypeManager;
import com.jh.utils.AdSceneManager;
import com.jh.utils.CountLimitUtil;
import com.jh.utils.LogUtil;
import com.jh.utils.MainNetworkUtils;
import com.jh.utils.PurchaseReporter;
import com.jh.view.BannerContainerView;
import com.tradplus.ads.base.bean.TPAdError;
import com.tradplus.ads.base.bean.TPAdInfo;
import com.tradplus.ads.base.bean.TPBaseAd;
import com.tradplus.ads.base.network.response.ConfigResponse;
import com.tradplus.ads.open.banner.BannerAdListener;
import com.tradplus.ads.open.banner.TPBanner;
import com.tradplus.ads.open.splash.SplashAdListener;
import com.tradplus.ads.open.splash.TPSplash;

import config.AdIdConfig;
import config.AdNetworkConfig;
import config.AdPlatConfig;
import config.AdzConfig;
import config.InterstitialConfig;
import config.PlatformVirIds;

import listener.AdListener;
import listener.BannerListener;
import listener.ColdSplashListener;
import listener.SplashListener;

import mode.ModeManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide singleton reached through getInstance; all ad state lives in its instance fields,
 * so every entry point and SDK callback works on the same banner and splash objects.
 */
public class TradplusAdsManager extends AdsManagerBase {
    /**
     * Caps the backoff exponent used by nextHotSplashReqFailDelaySeconds, so the hot splash retry
     * delay stops growing at 2^6 = 64 seconds.
     */
    private static final int SPLASH_RELOAD_FAIL_COUNT_MAX = 6;
    /**
     * Volatile so the double-checked locking in getInstance never publishes a half-built instance
     * to another thread.
     */
    private static volatile TradplusAdsManager instance;
    private static String TAG = "DAUAdsManagerTradplus ";

    /**
     * Scratch values written by getAppIdPid on every init call; each caller copies appPid into its
     * own pid field at once, because the next init call overwrites it.
     */
    String appKey = null;
    String appPid = null;
    /**
     * Sent as platformId in the reports built here, and passed to PurchaseReporter and the
     * new-event parameter maps.
     */
    private static int PLATFORM = 744;
    /**
     * Set only by the init success callback in initSDK and cleared again on init failure;
     * loadBanner and initAndLoadHotSplash build no ad objects until it is true.
     */
    private boolean mMobileAdsInit = false;

    private ViewGroup mBannerRootView;
    private BannerContainerView mBannerCantiner;
    private SplashListener mDAUSplashListener;
    private BannerListener mDAUBannerListener;


    /**
     * Bound to the main looper; it runs only SplashReLoadRunnable, and onDestroy clears everything
     * queued on it.
     */
    private final Handler mHandler;
    private AdIdConfig mDAUSplashConfig;
    private AdPlatConfig mDAUBannerConfig;
    private TPBanner tpBanner;
    private TPSplash tpSplash;
    /**
     * Read in resetBannerAdView: 2 aligns the banner container to the top of the root view, and
     * any other value aligns it to the bottom.
     */
    private volatile int mBannerPosition; // banner的位置
    /**
     * Set by loadBanner even before the SDK is ready, so the init success callback knows to run
     * loadBanner again.
     */
    private boolean needLoadBanner = false; // 是否需要加载banner
    private String mSplashPid;
    private AdIdConfig coldDAUSplashConfig;
    /**
     * Ad source name of the last loaded hot splash, or "" after a reload starts or a null load
     * result; postShowTimeout arms the timeout only when this is a main-network name.
     */
    private String mSplashLoadName = "";
    private String coldSplashPid;
    private ColdSplashListener coldSplashListener;
    private TPSplash coldTpSplash;
    /**
     * True while the first SDK init call is outstanding; later initSDK calls then hand their
     * callback to AdSdkManager instead of starting a second init.
     */
    private boolean isIniting = false;
    /**
     * Set by initAndLoadHotSplash so that an init finishing later repeats the hot splash load with
     * the stored config and listener.
     */
    private boolean needLoadSplash = false;
    private String coldSplashLoadName = "";
    /**
     * Consecutive hot splash load failures; reset to 0 on a successful load and capped at
     * SPLASH_RELOAD_FAIL_COUNT_MAX when incremented.
     */
    private int hotSplashReqFailCount = 0;//热插屏连续请求失败次数
    /**
     * Reload task queued through reloadHotSplash; it does nothing until tpSplash exists. It resets
     * splashStartTime so fill time is measured from this request, and clears mSplashLoadName so
     * the source from the previous fill is not used to arm a show timeout.
     */
    private Runnable SplashReLoadRunnable = new Runnable() {

        @Override
        public void run() {
            LogUtil.LogDByDebug("SplashReLoadRunnable run");
            if (tpSplash != null) {
                splashStartTime = System.currentTimeMillis();
                mSplashLoadName = "";
                tpSplash.loadAd(null);
            }
        }
    };
    private Context mContext;

    /**
     * Start times in epoch milliseconds, stored as doubles; each is reset when its ad type starts
     * a load, and the banner one also after each banner result, so auto-refresh loads are timed
     * from the previous result.
     */
    private double bannerStartTime = System.currentTimeMillis();
    private double splashStartTime = System.currentTimeMillis();
    private double coldSplashStartTime = System.currentTimeMillis();
    private String mBannerPid;
    /**
     * Upper bound, in seconds, for the fill and back times written to reports.
     */
    private final double limitTime = 300;
    private boolean mGameShowBanner = false;
    /**
     * Set by reportShowAd and cleared by the next counted click, so only the first click after a
     * show is reported as a full click; later clicks are sent as reClick = 1.
     */
    private boolean canReportClick = false;
    /**
     * Same pattern for reportVideoCompleted: armed by reportShowAd, consumed by the first
     * completion report.
     */
    private boolean canReportVideoCompleted = false;
    /**
     * Set by the first successful banner load and not cleared anywhere in this class; showBanner
     * returns early until it is true.
     */
    private boolean mBannerLoaded = false;
    /**
     * Looked up by reportClickAdCoverView to swap in virtual platform ids for non-main ad sources;
     * the lookup relies on AdzConfig as a map key.
     */
    private Map<AdzConfig, PlatformVirIds> networkPlatConfigs = new HashMap<>();
    /**
     * Private so that instances come only from getInstance.
     */
    private TradplusAdsManager() {
        mHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Double-checked locking: the unsynchronized null check keeps later calls lock-free, and the
     * second check inside the lock stops two threads from both creating an instance.
     */
    public static AdsManagerBase getInstance() {
        if (instance == null) {
            synchronized (TradplusAdsManager.class) {
                if (instance == null) {
                    instance = new TradplusAdsManager();
                }
            }
        }
        return instance;
    }


    /**
     * Splits the union id string on commas. For example, "k1,p1" sets appKey = k1 and appPid = p1,
     * and "k1" sets only appKey. Entries after the second are ignored. It returns false for null
     * or empty input, and for a string made only of commas such as ",", which String.split turns
     * into an empty array.
     */
    private boolean getAppIdPid(String initString) {

        if (TextUtils.isEmpty(initString)) {
            return false;
        }
        String[] keys = initString.split(",");
        if (keys.length == 0) {
            LogUtil.LogE("服务器配置Tradplus Appkey 异常");
            return false;
        }

        if (1 == keys.length) {
            appKey = keys[0];
        } else {
            appKey = keys[0];
            appPid = keys[1];
        }
        LogUtil.LogDByDebug("初始化 Tradplus appkey : " + appKey);
        LogUtil.LogDByDebug("初始化 Tradplus pid : " + appPid);
        return true;
    }


    private void log(String message) {
        LogUtil.LogDByDebug(TAG + "---" + message);
    }

    @Override
    public void startRquestAds(Context _context) {
        log("startRquestAds");
        mContext = _context;
        mShowTimeoutHandler = new ShowTimeoutHandler();
    }

    @Override
    public void pause(Context _context) {
        log("onPause");
        if (tpBanner != null) {
            if (mGameShowBanner) {
                log("banner切换到后台，暂停轮转");
                tpBanner.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void resume(Context _context) {
        log("onResume");
        if (tpBanner != null) {
            if (mGameShowBanner) {
                log("banner切换到前台，继续轮转");
                tpBanner.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void stop(Context _context) {
        log("stop");
    }


    /**
     * Set once the game has started loading ads; reSetBannerConfig loads a missing banner only
     * after that point.
     */
    private boolean isEnterGame = false;

    @Override
    public void loadAdsFirstinit() {
        log("loadAdsFirstinit");
        isEnterGame = true;
    }

    /**
     * Increments the failure count first, so successive failures give delays of 2, 4, 8, 16, 32,
     * 64, 64, ... seconds until a successful load resets the count.
     */
    private int nextHotSplashReqFailDelaySeconds() {
        hotSplashReqFailCount++;
        hotSplashReqFailCount = Math.min(hotSplashReqFailCount, SPLASH_RELOAD_FAIL_COUNT_MAX);
        return (int) Math.pow(2, hotSplashReqFailCount);// 2，4，8，16，32，64
    }

    /**
     * Delegates to LevelTypeManager using the slot's adzCode; the show and close event helpers use
     * it to reroute or skip events.
     */
    private boolean isIntToVideo(@NonNull AdzConfig adzConfig) {
        return LevelTypeManager.getInstance().isIntToVideo(adzConfig.adzCode);
    }

    private boolean isVideoToInt(@NonNull AdzConfig adzConfig) {
        return LevelTypeManager.getInstance().isVideoToInt(adzConfig.adzCode);
    }

    /**
     * True when the slot is not flagged int-to-video and is either adzType 1 or flagged
     * video-to-int; show and click reports then update the inters level counters.
     */
    private boolean canReportInterLevel(AdzConfig adzConfig) {
        return !isIntToVideo(adzConfig)
                && (adzConfig.adzType == 1 || isVideoToInt(adzConfig));
    }

    /**
     * Returns -999 when the SDK passes no error object; the same code is used when a load callback
     * delivers a null TPAdInfo.
     */
    private int getErrorCode(TPAdError error) {
        if (error == null) {
            return -999;
        }
        return error.getErrorCode();
    }

    /**
     * Never returns null, so report maps and log lines always receive a string.
     */
    private String getErrorMsg(TPAdError error) {
        if (error == null) {
            return "";
        }
        return ChannelUtil.defaultIfNull(error.getErrorMsg(), "");
    }

    /**
     * Returns "" for a null info or a null name, so isMainNetworkName and the revenue helpers
     * always get a non-null string.
     */
    private String getAdSourceName(TPAdInfo info) {
        String adSourceName = "";
        if (info != null) {
            adSourceName = ChannelUtil.defaultIfNull(info.adSourceName, "");
        }
        return adSourceName;
    }

    /**
     * Turns off SDK auto-load for the cold pid before loading manually. The TPSplash is created
     * once and reused, and mContext must be an Activity because of the cast. coldSplashStartTime
     * is reset so the fill time in the cold listener is measured from this request.
     */
    private void loadColdSplashAd() {
        AdSdkManager.getInstance().closeAutoLoad(coldSplashPid);
        if (coldTpSplash == null) {
            coldTpSplash = new TPSplash(((Activity)mContext), coldSplashPid);
            coldTpSplash.setAdListener(coldSplashAdListener);
        }
        coldSplashStartTime = System.currentTimeMillis();
        coldTpSplash.loadAd(null);
    }

    /**
     * This check decides whether many platform-level reports in this class are sent for a given
     * fill, impression or click.
     */
    private boolean isMainNetworkName(String adSourceName) {
        return MainNetworkUtils.isTradPlusMainNetworkNames(adSourceName);
    }

    /**
     * Sent when a show-timeout message fires before a main-network impression arrived; main is
     * placed in the map as platformId.
     */
    private void reportShowTimeOut(AdzConfig adzConfig, int main) {
        HashMap map = getReportMap(adzConfig);
        map.put("platformId", main);
        map.put("upType", 24);
        AdSceneManager.getInstance().updateSceneAdzCode(map, 24, adzConfig.adzCode);
        GameManager.getInstance().reportEventSever(map);
    }

    /**
     * Builds a basic up-event map; only adzType 1 slots also get the game value params for their
     * adzCode. A null config skips that extra step.
     */
    private void reportAdsUpEvent(AdzConfig adzConfig, int upType, int platformId) {
        HashMap<String, Object> map = getReportMap(adzConfig);
        map.put("platformId", platformId);
        map.put("upType", upType);
        if (adzConfig != null && adzConfig.adzType == 1) {
            map.putAll(GameManager.getInstance().getGameValueParam(adzConfig.adzCode));
        }
        GameManager.getInstance().reportEventSever(map);
    }

    /**
     * Picks the id sent with revenue for non-main sources, matching on the lowercased source name.
     * For three source names it appends adzType to adSourceId, so id "123" on adzType 0 becomes
     * "1230". For another it uses the config unit id when both unit and placement ids are present,
     * and for another the slot id. Otherwise it keeps adSourceId. info must be non-null.
     */
    private String getTradplusRevenuePid(TPAdInfo info, AdzConfig adzConfig, String adSourceName) {
        String adSourceId = info.adSourceId;
        adSourceName = ChannelUtil.defaultIfNull(adSourceName, "");
        adSourceName = adSourceName.toLowerCase();
        if (adSourceName.contains("ironsource") || adSourceName.contains("verve")
                || adSourceName.contains("applovin")) {
            adSourceId = info.adSourceId + adzConfig.adzType;
        } else if (adSourceName.contains("mintegral")) {
            ConfigResponse.WaterfallBean.ConfigBean configBean = info.configBean;
            if (configBean != null
                    && configBean.getUnitId() != null
                    && configBean.getPlacementId() != null) {
                adSourceId = configBean.getUnitId();
            }
        } else if (adSourceName.contains("mytarget")) {
            ConfigResponse.WaterfallBean.ConfigBean configBean = info.configBean;
            if (configBean != null && configBean.getSlot_id() != null) {
                adSourceId = configBean.getSlot_id();
            }
        }
        return adSourceId;
    }

    /**
     * Treats info.ecpm as a price per thousand impressions. For example, ecpm "2.5" gives price
     * 0.0025 for this impression, and showPrice 2500 after multiplying by 1,000,000. Null info or
     * an ecpm that parses to 0 or less sends nothing. Every fill goes to PurchaseReporter;
     * main-network fills also go through reportPrice with priceType 1, and other sources through
     * ReportManager with the id from getTradplusRevenuePid.
     */
    private void reportTradplusImpressionRevenue(TPAdInfo info, AdzConfig adzConfig, String adSourceName, String adPid) {
        double revenue = 0;
        if (info == null) {
            return;
        }
        revenue = ChannelUtil.parseDouble(info.ecpm, 0);
        if (revenue <= 0) {
            return;
        }
        adSourceName = ChannelUtil.defaultIfNull(adSourceName, "");
        double price = revenue / 1000;
        PurchaseReporter.PurchaseData purchaseData = new PurchaseReporter.PurchaseData(price, PLATFORM, adzConfig.adzCode, adSourceName);
        purchaseData.setPrecisionTypeStr(info.ecpmPrecision);
        purchaseData.setRotaMessage(adzConfig.setId, adzConfig.flowGroupId, adzConfig.rotaId);
        PurchaseReporter.getInstance().reportTradplusAppPurchase(purchaseData);

        double showPrice = price * 1000000;
        String value = ChannelUtil.formatPrice(showPrice);
        if (isMainNetworkName(adSourceName)) {
            reportPrice(adzConfig, value, 1);
        } else {
            adSourceName = getTradplusRevenuePid(info, adzConfig, adSourceName);
            ReportManager.getInstance().reportPrice(adSourceName, value, adPid);
        }
    }

    private HashMap<String, Object> getReportMap(AdzConfig adzConfig) {
        return MediationReport.newMediationAdsReportParamsMap(adzConfig);
    }

    private HashMap<String, Object> createBaseNewEvent(AdzConfig adzConfig) {
        return MediationReport.newMediationEventReportParamsMap(adzConfig, PLATFORM);
    }

    /**
     * Slots flagged int-to-video are reported as a plain ad-show event instead. The insert_show
     * event also carries the mode difficulty when it is not -1, and the inter name when one is
     * set.
     */
    private void adsOnInsertShowNewEvent(AdzConfig adzConfig) {
        if (isIntToVideo(adzConfig)) {
            adsOnAdShowNewEvent(adzConfig);
            return;
        }
        HashMap<String, Object> map = createBaseNewEvent(adzConfig);
        map.put("creative_id_sdk", "");
        if (ModeManager.getInstance().getDifficulty() != -1) {
            map.put("mode_difficulty", ModeManager.getInstance().getDifficulty());
        }
        if (!TextUtils.isEmpty(ConfigManager.getInstance().mInterName)) {
            map.put("inter_name", ConfigManager.getInstance().mInterName);
        }
        map.putAll(GameManager.getInstance().getGameValueParam(adzConfig.adzCode));
        map.putAll(ModeManager.getInstance().getDetailParams());
        NewEventUtil.report("insert_show", map, 1, 4);
    }

    /**
     * Mirror of adsOnInsertShowNewEvent: slots flagged video-to-int are sent down the insert_show
     * path instead.
     */
    private void adsOnAdShowNewEvent(AdzConfig adzConfig) {
        if (isVideoToInt(adzConfig)){
            adsOnInsertShowNewEvent(adzConfig);
            return;
        }
        HashMap map = createBaseNewEvent(adzConfig);
        map.put("jhsdk", "tradplus");
        map.put("adz_type", adzConfig.adzType);
        map.put("creative_id_sdk", "");
        map.putAll(GameManager.getInstance().getGameValueParam(adzConfig.adzCode));
        NewEventUtil.report(AdConstants.EventType.typeCodes[2], map, 1, 4);
    }

    /**
     * reClick is 0 for the first counted click after a show and 1 for clicks after it, as decided
     * in reportClickAd.
     */
    private void adsOnClickNewEvent(AdzConfig adzConfig, int reClick) {
        HashMap map = createBaseNewEvent(adzConfig);
        map.put("jhsdk", "tradplus");
        map.put("creative_id_sdk", "");
        map.put("reClick", reClick);
        map.putAll(GameManager.getInstance().getGameValueParam(adzConfig.adzCode));
        EventReporter.onNewEvent(AdConstants.EventType.typeCodes[3], map, new int[]{1, 4});
    }

    /**
     * Sends no insert_close for int-to-video slots. Unlike insert_show, it merges getGameParam
     * rather than getGameValueParam.
     */
    private void adsOnInsertCloseNewEvent(AdzConfig adzConfig) {
        if (isIntToVideo(adzConfig)) {
            return;
        }
        HashMap map = createBaseNewEvent(adzConfig);
        if (!TextUtils.isEmpty(ConfigManager.getInstance().mInterName)) {
            map.put("inter_name", ConfigManager.getInstance().mInterName);
        }
        if (ModeManager.getInstance().getDifficulty() != -1) {
            map.put("mode_difficulty", ModeManager.getInstance().getDifficulty());
        }
        map.putAll(GameManager.getInstance().getGameParam(adzConfig.adzCode));
        map.putAll(ModeManager.getInstance().getDetailParams());
        NewEventUtil.report("insert_close", map, 1, 4);
    }

    /**
     * Generic new-event report; type indexes AdConstants.EventType.typeCodes, so it must be a
     * valid index into that array.
     */
    public void adsOnNewEvent(int type, AdzConfig adzConfig) {
        HashMap map = createBaseNewEvent(adzConfig);
        map.put("jhsdk", "tradplus");
        map.putAll(ModeManager.getInstance().getBaseParams());
        EventReporter.onNewEvent(AdConstants.EventType.typeCodes[type], map, new int[]{1, 4});
    }

    /**
     * is_pplat is true for typeCodeA, follows isMainNetwork for typeCodeC, and is left out for
     * every other type.
     */
    public void adsOnNewEventError(int type, AdzConfig adzConfig, int adzErrorCode, String adzErrorMsg, boolean isMainNetwork) {
        HashMap map = createBaseNewEvent(adzConfig);
        map.put("jhsdk", "tradplus");
        map.put("adzErrorCode", adzErrorCode);
        map.put("adzErrorMsg", adzErrorMsg);
        if (type == AdConstants.EventType.typeCodeA) {
            map.put("is_pplat", true);
        } else if (type == AdConstants.EventType.typeCodeC) {
            map.put("is_pplat", isMainNetwork);
        }
        map.putAll(ModeManager.getInstance().getBaseParams());
        EventReporter.onNewEvent(AdConstants.EventType.typeCodes[type], map, new int[]{1, 4});
    }

    /**
     * Rereads the banner config. If it is missing or its adzUnionType is not 6, any banner is
     * destroyed, detached from its parent and dropped. Otherwise a banner is loaded only if the
     * game has started and none exists yet.
     */
    private void reSetBannerConfig() {
        AdzConfig newConfig = ConfigManager.getInstance().getBannerConfig(0,
                0);
        if (newConfig == null
                || newConfig.adzUnionType != 6) {
            if (tpBanner != null) {
                tpBanner.onDestroy();
                if (tpBanner.getParent() != null) {
                    ((ViewGroup)tpBanner.getParent()).removeView(tpBanner);
                }
                tpBanner = null;
            }
        } else {
            if (isEnterGame) { // 已经进入过游戏了
                if (tpBanner == null) { // 没有加载banner，需要额外加载
                    loadBanner();
                }
            }
        }
    }

    @Override
    public void initInterstitial(InterstitialConfig mDAUInterConfig, Context _context, AdListener adListener) {
        //目前暂不启用集成激励插屏
    }

    @Override
    public void initVideo(AdNetworkConfig mDAUInterConfig, Context _context, AdListener adListener) {
        //目前暂不启用集成激励视频
    }

    /**
     * Banner SDK callbacks. Each one reads mDAUBannerConfig and mDAUBannerListener as they are at
     * call time, so initBanner must have run before the first load.
     */
    private BannerAdListener bannerAdListener = new BannerAdListener() {
        @Override
        public void onBannerRefreshed() {
            log("Banner onBannerRefreshed");
        }

        @Override
        public void onAdImpression(TPAdInfo tpAdInfo) {
            String addResource = getAdSourceName(tpAdInfo);
            boolean isbidding = false;
            if (tpAdInfo != null){
                isbidding = tpAdInfo.isBiddingNetwork;
            }
            log("Banner onAdImpression " + addResource + " isbidding " + isbidding);
            if (isMainNetworkName(addResource)) {
                reportShowAd(mDAUBannerConfig);
            }
            if (mDAUBannerListener != null) {
                mDAUBannerListener.onShowAd();
            }
            reportTradplusImpressionRevenue(tpAdInfo,mDAUBannerConfig,addResource,mBannerPid);
        }

        @Override
        public void onAdLoaded(TPAdInfo tpAdInfo) {
            log("isOpenAutoRefresh : " + tpBanner.isOpenAutoRefresh());
            if (tpAdInfo == null) {
                log("Banner onAdLoaded tpAdInfo is null");
                reportRequestAd(mDAUBannerConfig);
                reportRequestAdError(mDAUBannerConfig,bannerStartTime,-999,"tpAdInfo is null");

                reportRotaRequestAd(mDAUBannerConfig);
                reportRotaRequestAdFail(mDAUBannerConfig,bannerStartTime);
                bannerStartTime = System.currentTimeMillis();
                if (mDAUBannerListener != null) {
                    mDAUBannerListener.onReceiveAdFailed(" Banner FailedToLoad = " + -999);
                }
                return;
            }
            String addResource = getAdSourceName(tpAdInfo);
            log("Banner onAdLoaded adSourceName：" + addResource);
            mBannerLoaded = true;
            if (mGameShowBanner) {
                showBannerView();
            }
            if (isMainNetworkName(addResource)){
                reportRequestAd(mDAUBannerConfig);
                reportRequestAdScucess(mDAUBannerConfig,bannerStartTime);

            }
            reportRotaRequestAd(mDAUBannerConfig);
            reportRotaRequestAdSuccess(mDAUBannerConfig,bannerStartTime);
            bannerStartTime = System.currentTimeMillis();
            if (mDAUBannerListener != null){
                mDAUBannerListener.onReceiveAdSuccess();
            }
        }

        @Override
        public void onAdLoadFailed(TPAdError tpAdError) {
            int code = getErrorCode(tpAdError);
            String message = getErrorMsg(tpAdError);
            log("Banner onAdLoadFailed code " + code + " msg " + message);
            reportRequestAd(mDAUBannerConfig);
            reportRequestAdError(mDAUBannerConfig,bannerStartTime,code,message);

            reportRotaRequestAd(mDAUBannerConfig);
            reportRotaRequestAdFail(mDAUBannerConfig,bannerStartTime);

            bannerStartTime = System.currentTimeMillis();
            if (mDAUBannerListener != null) {
                mDAUBannerListener.onReceiveAdFailed(" Banner FailedToLoad = " + code);
            }
        }

        @Override
        public void onAdClicked(TPAdInfo tpAdInfo) {
            String addResource = getAdSourceName(tpAdInfo);
            log("Banner onAdClicked " + addResource);
            if (isMainNetworkName(addResource)) {
                reportClickAd(mDAUBannerConfig);
            }
            if (mDAUBannerListener != null) {
                mDAUBannerListener.onClickAd();
            }
        }

        @Override
        public void onAdClosed(TPAdInfo tpAdInfo) {
            log("Banner onAdClosed");
            if (mDAUBannerListener != null) {
                mDAUBannerListener.onCloseAd();
            }
        }

        @Override
        public void onAdShowFailed(TPAdError tpAdError, TPAdInfo tpAdInfo) {
            log("Banner onAdShowFailed");
            int code = getErrorCode(tpAdError);
            String message = getErrorMsg(tpAdError);
            String addResource = getAdSourceName(tpAdInfo);
            reportShowAdAdError(mDAUBannerConfig,code,message,addResource);
        }
    };

    /**
     * Sets the root view only the first time; later calls keep it. A supplied view group must be a
     * RelativeLayout because of the cast. Without one, a full-screen RelativeLayout is added to
     * the Activity behind UserAppHelper's context, so that context must be an Activity.
     */
    private void initBannerRootViewIfNeed(ViewGroup viewGroup, Context _context) {
        if (mBannerRootView == null) { // 初始化Banner对象
            if (viewGroup != null) {
                mBannerRootView = (RelativeLayout) viewGroup;
            } else {
                mBannerRootView = new RelativeLayout(
                        UserAppHelper.getInstance().getContext());
                RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                ((Activity) UserAppHelper.getInstance().getContext())
                        .addContentView(mBannerRootView, params2);
            }
        }
        if (mBannerCantiner == null) { // 初始化Banner对象
            mBannerCantiner = new BannerContainerView(_context);
        }
    }

    /**
     * Message codes for ShowTimeoutHandler; postShowTimeout and removeShowTimeout must use the
     * same code for each splash type.
     */
    private static final int msg_show_timeout_splash = 14;
    private static final int msg_show_timeout_coldSplash = 15;
    private ShowTimeoutHandler mShowTimeoutHandler;

    /**
     * Runs on the main looper; a message still pending when its delay ends means no main-network
     * impression cancelled it in time.
     */
    class ShowTimeoutHandler extends Handler {
        public ShowTimeoutHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case msg_show_timeout_splash:
                    notifyShowTimeout(mDAUSplashConfig);
                    break;
                case msg_show_timeout_coldSplash:
                    notifyShowTimeout(coldDAUSplashConfig);
                    break;
                default:
                    break;
            }
        }

        /**
         * Sends both the typeCodeB new event and the show-timeout report for the splash config
         * passed in; nothing happens when that config is null.
         */
        private void notifyShowTimeout(AdzConfig adz) {
            int main = PLATFORM;
            if (main > 0 && adz != null) {
                adsOnNewEvent(AdConstants.EventType.typeCodeB, adz);
                reportShowTimeOut(adz, main);
            }
        }
    }

    /**
     * Cancels a pending timeout for that splash type; it does nothing before startRquestAds has
     * created the handler.
     */
    private void removeShowTimeout(int msgType) {
        if (mShowTimeoutHandler != null) {
            mShowTimeoutHandler.removeMessages(msgType);
        }

    }

    /**
     * Arms a timeout only for main-network source names, matching the impression callbacks, which
     * also remove it only for main networks. The delay is 2000 ms unless a config is given, in
     * which case AdSceneManager maps its showOutTime to a duration.
     */
    private void postShowTimeout(int msgType, String adSourceName, AdzConfig adzConfig) {
        if (isMainNetworkName(adSourceName)) {
            if (mShowTimeoutHandler != null) {
                long duration = 2000;
                if (adzConfig != null) {
                    duration = AdSceneManager.getInstance().getShowOutTime(adzConfig.showOutTime);
                }
                mShowTimeoutHandler.sendEmptyMessageDelayed(msgType, duration);
            }
        }
    }

    /**
     * Hot splash SDK callbacks; load failures and show failures schedule reloads through
     * reloadHotSplash so an ad is ready for the next showHotSplash.
     */
    private SplashAdListener splashAdListener = new SplashAdListener() {
        @Override
        public void onAdImpression(TPAdInfo tpAdInfo) {
            String addResource = getAdSourceName(tpAdInfo);
            boolean isbidding = false;
            if (tpAdInfo != null){
                isbidding = tpAdInfo.isBiddingNetwork;
            }
            log("Splash onAdImpression " + addResource + " isbidding " + isbidding);
            if (mDAUSplashListener != null){
                mDAUSplashListener.onShowAd();
            }
            if (isMainNetworkName(addResource)) {
                reportShowAd(mDAUSplashConfig);
                removeShowTimeout(msg_show_timeout_splash);
            }
            reportPlatformBack(mDAUSplashConfig);
            reportTradplusImpressionRevenue(tpAdInfo, mDAUSplashConfig, addResource,mSplashPid);
        }

        @Override
        public void onZoomOutStart(TPAdInfo tpAdInfo) {
        }

        @Override
        public void onZoomOutEnd(TPAdInfo tpAdInfo) {
        }

        @Override
        public void onAdLoaded(TPAdInfo tpAdInfo, TPBaseAd tpBaseAd) {

            if (tpAdInfo == null) {
                log("Splash onAdLoaded tpAdInfo is null");
                mSplashLoadName = "";
                if (mHandler != null) {
                    mHandler.removeCallbacks(SplashReLoadRunnable);
                }
                if (mDAUSplashListener != null){
                    mDAUSplashListener.onReceiveAdFailed("");
                }
                reportRequestAd(mDAUSplashConfig);
                reportRequestAdError(mDAUSplashConfig,splashStartTime,-999,"tpAdInfo is null");

                reportRotaRequestAd(mDAUSplashConfig);
                reportRotaRequestAdFail(mDAUSplashConfig,splashStartTime);

                reloadHotSplash(nextHotSplashReqFailDelaySeconds());
                return;
            }
            String addResource = getAdSourceName(tpAdInfo);
            log("Splash onAdLoaded adSourceName：" + addResource);
            mSplashLoadName = addResource;
            // A real fill ends the failure streak, so the next failure waits 2 seconds again, and
            // any queued reload is cancelled.
            hotSplashReqFailCount = 0;
            if (mHandler != null) {
                mHandler.removeCallbacks(SplashReLoadRunnable);
            }
            if (mDAUSplashListener != null) {
                mDAUSplashListener.onReceiveAdSuccess();
            }
            if (isMainNetworkName(addResource)) {
                reportRequestAd(mDAUSplashConfig);
                reportRequestAdScucess(mDAUSplashConfig,splashStartTime);
            }

            reportRotaRequestAd(mDAUSplashConfig);
            reportRotaRequestAdSuccess(mDAUSplashConfig,splashStartTime);
        }

        @Override
        public void onAdLoadFailed(TPAdError tpAdError) {
            int code = getErrorCode(tpAdError);
            String message = getErrorMsg(tpAdError);
            log("Splash onAdLoadFailed code " + code + " msg " + message);
            if (mHandler != null) {
                mHandler.removeCallbacks(SplashReLoadRunnable);
            }
            if (mDAUSplashListener != null){
                mDAUSplashListener.onReceiveAdFailed("");
            }
            reportRequestAd(mDAUSplashConfig);
            reportRequestAdError(mDAUSplashConfig,splashStartTime,code,message);
            reportRotaRequestAd(mDAUSplashConfig);
            reportRotaRequestAdFail(mDAUSplashConfig,splashStartTime);
            reloadHotSplash(nextHotSplashReqFailDelaySeconds());
        }

        @Override
        public void onAdClicked(TPAdInfo tpAdInfo) {
            String addResource = getAdSourceName(tpAdInfo);
            log("Splash onAdClicked " + addResource);
            if (mDAUSplashListener != null){
                mDAUSplashListener.onClickAd();
            }
            if (isMainNetworkName(addResource)) {
                reportClickAd(mDAUSplashConfig);
            }
        }

        @Override
        public void onAdClosed(TPAdInfo tpAdInfo) {
            String addResource = getAdSourceName(tpAdInfo);
            log("Splash onAdClosed " + addResource);
            if (mDAUSplashListener != null){
                mDAUSplashListener.onCloseAd();
            }
            if (isMainNetworkName(addResource)) {
                adsOnInsertCloseNewEvent(mDAUSplashConfig);
            }
            reloadHotSplash(0);
        }

        @Override
        public void onAdShowFailed(TPAdInfo tpAdInfo, TPAdError tpAdError) {
            int code = getErrorCode(tpAdError);
            String message = getErrorMsg(tpAdError);
            log("Splash onAdShowFailed code " + code + " msg " + message);
            if (mDAUSplashListener != null){
                mDAUSplashListener.onCloseAd();
            }
            reloadHotSplash(2);
            removeShowTimeout(msg_show_timeout_splash);
            String addResource = getAdSourceName(tpAdInfo);
            reportShowAdAdError(mDAUSplashConfig,code,message,addResource);

        }
    };

    /**
     * Cold splash SDK callbacks; unlike the hot listener they never schedule reloads, so a new
     * cold load happens only through requestColdSplash.
     */
    private SplashAdListener coldSplashAdListener = new SplashAdListener() {
        @Override
        public void onAdImpression(TPAdInfo tpAdInfo) {
            String addResource = getAdSourceName(tpAdInfo);
            boolean isbidding = false;
            if (tpAdInfo != null){
                isbidding = tpAdInfo.isBiddingNetwork;
            }
            log("cold splash onAdImpression " + addResource + " isbidding " + isbidding);
            if (coldSplashListener != null){
                coldSplashListener.onShowAd();
            }
            if (isMainNetworkName(addResource)) {
                reportShowAd(coldDAUSplashConfig);
                removeShowTimeout(msg_show_timeout_coldSplash);
            }
            reportTradplusImpressionRevenue(tpAdInfo, coldDAUSplashConfig, addResource,coldSplashPid);
        }

        @Override
        public void onZoomOutStart(TPAdInfo tpAdInfo) {
        }

        @Override
        public void onZoomOutEnd(TPAdInfo tpAdInfo) {
        }

        @Override
        public void onAdLoaded(TPAdInfo tpAdInfo, TPBaseAd tpBaseAd) {

            if (tpAdInfo == null) {
                log("cold splash onAdLoaded tpAdInfo is null");
                coldSplashLoadName = "";
                if (coldSplashListener != null){
                    coldSplashListener.onReceiveAdFailed("");
                }
                reportRequestAd(coldDAUSplashConfig);
                reportRequestAdError(coldDAUSplashConfig,coldSplashStartTime,-999,"tpAdInfo is null");

                reportRotaRequestAd(coldDAUSplashConfig);
                reportRotaRequestAdFail(coldDAUSplashConfig,coldSplashStartTime);
                return;
            }
            String addResource = getAdSourceName(tpAdInfo);
            log("cold splash onAdLoaded adSourceName：" + addResource);
            coldSplashLoadName = addResource;
            if (coldSplashListener != null) {
                coldSplashListener.onReceiveAdSuccess();
            }

            if (isMainNetworkName(addResource)) {
                reportRequestAd(coldDAUSplashConfig);
                reportRequestAdScucess(coldDAUSplashConfig,coldSplashStartTime);

            }

            reportRotaRequestAd(coldDAUSplashConfig);
            reportRotaRequestAdSuccess(coldDAUSplashConfig,coldSplashStartTime);

        }

        @Override
        public void onAdLoadFailed(TPAdError tpAdError) {
            int code = getErrorCode(tpAdError);
            String message = getErrorMsg(tpAdError);
            log("cold splash onAdLoadFailed code " + code + " msg " + message);
            if (coldSplashListener != null){
                coldSplashListener.onReceiveAdFailed("");
            }
            reportRequestAd(coldDAUSplashConfig);
            reportRequestAdError(coldDAUSplashConfig,coldSplashStartTime,code,message);

            reportRotaRequestAd(coldDAUSplashConfig);
            reportRotaRequestAdFail(coldDAUSplashConfig,coldSplashStartTime);

        }

        @Override
        public void onAdClicked(TPAdInfo tpAdInfo) {
            String addResource = getAdSourceName(tpAdInfo);
            log("cold splash onAdClicked " + addResource);
            if (coldSplashListener != null){
                coldSplashListener.onClickAd();
            }

            if (isMainNetworkName(addResource)) {
                reportClickAd(coldDAUSplashConfig);
            }
        }

        @Override
        public void onAdClosed(TPAdInfo tpAdInfo) {
            log("cold splash onAdClosed");
            if (coldSplashListener != null){
                coldSplashListener.onCloseAd();
            }
        }

        @Override
        public void onAdShowFailed(TPAdInfo tpAdInfo, TPAdError tpAdError) {
            int code = getErrorCode(tpAdError);
            String message = getErrorMsg(tpAdError);
            log("cold splash onAdShowFailed code " + code + " msg " + message);
            if (coldSplashListener != null){
                coldSplashListener.onShowAdFailed(message);
            }
            removeShowTimeout(msg_show_timeout_coldSplash);
            String addResource = getAdSourceName(tpAdInfo);
            reportShowAdAdError(coldDAUSplashConfig,code,message,addResource);
        }
    };

    @Override
    public void initBanner(AdPlatConfig mDAUBannerConfig, Context _context, BannerListener adListener, ViewGroup mBannerRootView) {
        log("initBanner");
        mContext = _context;
        if (!getAppIdPid(mDAUBannerConfig.adzUnionIdVals)){
            return;
        }
        initSDK();
        mBannerPid = appPid;
        this.mDAUBannerConfig = mDAUBannerConfig;
        this.mDAUBannerListener = adListener;
        initBannerRootViewIfNeed(mBannerRootView,_context);
    }

    private void initSDK() {
        initSDK(null);
    }

    /**
     * Three cases. If init is already done, the callback runs at once with null. If init is in
     * progress, the callback is handed to AdSdkManager in a second initSDK call. Otherwise
     * isIniting is set and a single init is started, and its success replays any pending banner
     * and hot splash loads before calling the callback. Failure clears both flags so a later call
     * retries.
     */
    private void initSDK(SdkInitHelper.InitCallback2 callback) {
        // 检查广告是否初始化过
        if (mMobileAdsInit) {
            if (callback != null) {
                callback.onInitSucceed(null);
            }
            return;
        }

        if (isIniting) {
            // 正在初始化，回调
            if (callback != null) {
                AdSdkManager.getInstance().initSDK(mContext, appKey, callback);
            }
            return;
        }

        isIniting = true;
        AdSdkManager.getInstance().initSDK(mContext, appKey, new SdkInitHelper.InitCallback2() {
            @Override
            public void onInitSucceed(Object o) {
                log("onInitSuccess");
                isIniting = false;
                mMobileAdsInit = true;
                if (needLoadBanner) {
                    loadBanner();
                }
                if (needLoadSplash && mDAUSplashConfig != null && mDAUSplashListener != null) {
                    initAndLoadHotSplash(null, mDAUSplashConfig, mContext, mDAUSplashListener);
                }
                if (callback != null) {
                    callback.onInitSucceed(o);
                }
            }

            @Override
            public void onInitFail(Object o) {
                log("onInitFail " + o);
                isIniting = false;
                mMobileAdsInit = false;
                if (callback != null) {
                    callback.onInitFail(o);
                }
            }
        });
    }

    @Override
    public void initAndLoadHotSplash(ViewGroup splashRootView, AdIdConfig splashConfig, Context _context, SplashListener adListener) {
        log("initAndLoadHotSplash");
        mContext = _context;
        if (!getAppIdPid(splashConfig.adzUnionIdVals)){
            return;
        }
        initSDK();
        mSplashPid = appPid;
        mDAUSplashConfig =splashConfig;
        this.mDAUSplashListener = adListener;
        needLoadSplash = true;

        log("loadHotSplash mMobileAdsInit " + mMobileAdsInit);
        if (mMobileAdsInit && mDAUSplashConfig != null) {
            AdSdkManager.getInstance().closeAutoLoad(mSplashPid);
            if (tpSplash == null) {
                tpSplash = new TPSplash(((Activity)mContext), mSplashPid);
                tpSplash.setAdListener(splashAdListener);
            }
            splashStartTime = System.currentTimeMillis();
            tpSplash.loadAd(null);
        }

    }

    /**
     * Sent only when the online switch is on: backTime is the elapsed time in seconds, set to -1
     * if negative and capped at limitTime, so 450000 ms becomes 450 s and then 300. The same map
     * is sent twice, the second time with mediationType 6 added on top. The error new event is
     * sent separately when ModeManager enables it.
     */
    public void reportRequestAdError(AdzConfig adzConfig, double startTime, int errorCode, String errorMsg) {
        HashMap<String, Object> map = getReportMap(adzConfig);
        map.put("platformId", PLATFORM);
        double fillTime = System.currentTimeMillis() - startTime;
        if (ChannelUtil.toBoolean(EventReporter.getOnlineConfigParams("REPORT_REQUEST_AD_FAIL"), false)) {
            double tempTime = fillTime / 1000;
            tempTime = tempTime < 0 ? -1 : tempTime;
            tempTime = tempTime > limitTime ? limitTime : tempTime;
            map.put("backTime", tempTime);
            map.put("upType", 23);
            map.put("error_code", String.valueOf(errorCode));
            map.put("error_msg", errorMsg);
            GameManager.getInstance().reportEventSever(map);

            map.put("mediationType", 6);
            GameManager.getInstance().reportEventSever(map);
        }

        if (ModeManager.getInstance().isErrorEventEnabled()) {
            adsOnNewEventError(6, adzConfig, errorCode, errorMsg, false);
        }
    }

    /**
     * Leaves out fillTime when exactly zero milliseconds have passed. Otherwise it gets the same
     * seconds conversion, -1 for negative values and cap as reportRequestAdError. It always counts
     * upType 2 through setNumCount.
     */
    protected void reportRequestAdScucess(AdzConfig adzConfig, double startTime) {
        HashMap<String, Object> map = getReportMap(adzConfig);
        map.put("platformId", PLATFORM);
        double fillTime = System.currentTimeMillis() - startTime;
        if (fillTime != 0) {
            double tempTime = fillTime / 1000;
            tempTime = tempTime < 0 ? -1 : tempTime;
            tempTime = tempTime > limitTime ? limitTime : tempTime;
            map.put("fillTime", tempTime);
        }
        setNumCount(adzConfig.adzId, 2);
        map.put("upType", 2);
        GameManager.getInstance().reportEventSever(map);
    }

    /**
     * Counts upType 1 through setNumCount and sends the request report; adzConfig must be
     * non-null.
     */
    protected void reportRequestAd(AdzConfig adzConfig) {
        HashMap<String, Object> map = getReportMap(adzConfig);
        map.put("platformId", PLATFORM);
        setNumCount(adzConfig.adzId, 1);
        map.put("upType", 1);
        GameManager.getInstance().reportEventSever(map);
    }

    /**
     * showPrice arrives as a formatted string and is turned back into a double for the report; the
     * scene adzCode and game value params are merged in.
     */
    public void reportPrice(AdzConfig adzConfig, String showPrice, int priceType) {
        HashMap<String, Object> map = getReportMap(adzConfig);
        map.put("platformId", PLATFORM);
        map.put("showPrice", ChannelUtil.toDouble(showPrice));
        map.put("priceType", priceType);
        map.put("upType", 22);
        AdSceneManager.getInstance().updateSceneAdzCode(map, 22, adzConfig.adzCode);
        map.putAll(GameManager.getInstance().getGameValueParam(adzConfig.adzCode));
        GameManager.getInstance().reportEventSever(map);
    }

    /**
     * Arms the click and video-completed gates, then sends a real-time show report. adzType 0 adds
     * no new event and adzType 1 adds insert_show. Other types add insert_show only when adzCode
     * starts with "SPLASH2", and the ad-show event otherwise. Finally it counts upType 3.
     */
    protected void reportShowAd(AdzConfig adzConfig) {
        canReportClick = true;
        canReportVideoCompleted = true;
        HashMap<String, Object> map = getReportMap(adzConfig);
        map.put("platformId", PLATFORM);
        map.put("upType", 3);
        AdSceneManager.getInstance().updateSceneAdzCode(map, 3, adzConfig.adzCode);
        map.putAll(GameManager.getInstance().getGameValueParam(adzConfig.adzCode));
        GameManager.getInstance().reportEventSeverRealTime(map);
        if (canReportInterLevel(adzConfig)) {
            MediationReport.handleAdsLevel("inters_show_level");
        }
        switch (adzConfig.adzType) {
            case 0:
                break;
            case 1:
                adsOnInsertShowNewEvent(adzConfig);
                break;
            default:
                if (TextUtils.isEmpty(adzConfig.adzCode) || !adzConfig.adzCode.startsWith("SPLASH2")){
                    adsOnAdShowNewEvent(adzConfig);
                } else {
                    adsOnInsertShowNewEvent(adzConfig);
                }
                break;
        }
        setNumCount(adzConfig.adzId, 3);
    }

    /**
     * Main-network sources get one extra report without mediationType. Every source then gets the
     * mediationType 6 report and the typeCodes[7] error event with is_pplat unset.
     */
    public void reportShowAdAdError(AdzConfig adz, int code, String message, String addResource) {
        boolean isMainNetwork = isMainNetworkName(addResource);
        if (isMainNetwork) {
            HashMap<String, Object> map = getReportMap(adz);
            map.put("platformId", PLATFORM);
            map.put("pPlatId", 0);
            map.put("upType", 26);
            map.put("error_code", String.valueOf(code));
            map.put("error_msg", message);
            AdSceneManager.getInstance().updateSceneAdzCode(map, 26, adz.adzCode);
            GameManager.getInstance().reportEventSever(map);
        }

        HashMap<String, Object> map = getReportMap(adz);
        map.put("platformId", PLATFORM);
        map.put("pPlatId", 0);
        map.put("upType", 26);
        map.put("error_code", String.valueOf(code));
        map.put("error_msg", message);
        map.put("mediationType", 6);
        AdSceneManager.getInstance().updateSceneAdzCode(map, 26, adz.adzCode);
        GameManager.getInstance().reportEventSever(map);
        adsOnNewEventError(7, adz, code, message, isMainNetwork);
    }

    /**
     * Only the first click after reportShowAd sends the full report. It also updates level
     * counters, clears permission to show interstitials through UserApp, and counts upType 4.
     * Later clicks send only the click event with reClick = 1.
     */
    protected void reportClickAd(AdzConfig adzConfig) {
        if (!canReportClick) {
            adsOnClickNewEvent(adzConfig, 1);
        } else {
            canReportClick = false;
            HashMap<String, Object> map = getReportMap(adzConfig);
            map.put("platformId", PLATFORM);
            if (adzConfig.adzType == 0) {
                // adzType 0 clicks also carry the last click position recorded statically by
                // BannerContainerView.
                String Pos = BannerContainerView.lastClickPosition;
                map.put("pos", BannerContainerView.lastClickPosition);
                log("banner click position: " + Pos);
            }
            map.putAll(GameManager.getInstance().getGameParam());
            map.put("upType", 4);
            AdSceneManager.getInstance().updateSceneAdzCode(map, 4, adzConfig.adzCode);
            GameManager.getInstance().reportEventSever(map);
            if (canReportInterLevel(adzConfig)) {
                MediationReport.handleAdsLevel("inters_click_level");
            }
            adsOnClickNewEvent(adzConfig, 0);
            UserApp.setAllowShowInter(false);
            setNumCount(adzConfig.adzId, 4);
        }
    }

    /**
     * A non-main source with a known config entry is reported under its virtual pPlatId and
     * platformId; all other cases use pplatid 0 with PLATFORM.
     */
    protected void reportClickAdCoverView(String adSourceName, AdzConfig adzConfig) {
        PlatformVirIds platformVirIds = networkPlatConfigs.get(adzConfig);
        HashMap<String, Object> map = new HashMap<>(16);
        map.put("adzId", adzConfig.adzId);
        map.put("adzCode", adzConfig.adzCode);
        map.put("setId", adzConfig.setId);
        map.put("flowGroupId", adzConfig.flowGroupId);
        map.put("rotaId", adzConfig.rotaId);
        if (!isMainNetworkName(adSourceName) && platformVirIds != null) {
            map.put("pplatid", platformVirIds.pPlatId);
            map.put("platId", platformVirIds.platformId);
        } else {
            map.put("pplatid", 0);
            map.put("platId", PLATFORM);
        }
        NewEventUtil.report("click_ad_cover_view", map, 1);
    }

    public void reportRotaRequestAd(AdzConfig adzConfig) {
        reportAdsUpEvent(adzConfig, 7, PLATFORM);
    }

    /**
     * backTime is the elapsed time in seconds capped at limitTime; unlike the success variant,
     * negative values are not replaced by -1.
     */
    public void reportRotaRequestAdFail(AdzConfig adz, double startTime) {
        double fillTime = System.currentTimeMillis() - startTime;
        double mBackTime = fillTime / 1000;
        mBackTime = mBackTime > limitTime ? limitTime : mBackTime;
        getReportMap(adz).put("platformId", PLATFORM);
        HashMap<String, Object> map = getReportMap(adz);
        map.put("platformId", PLATFORM);
        map.put("backTime", mBackTime);
        map.put("upType", 9);
        GameManager.getInstance().reportEventSever(map);
    }

    /**
     * fillTime is the elapsed time in seconds: -1 if negative, capped at limitTime, so 2500 ms
     * becomes 2.5.
     */
    public void reportRotaRequestAdSuccess(AdzConfig adz, double startTime) {
        double fillTime = System.currentTimeMillis() - startTime;
        double mBackTime = fillTime / 1000;
        mBackTime = mBackTime < 0 ? -1 : mBackTime;
        mBackTime = mBackTime > limitTime ? limitTime : mBackTime;
        getReportMap(adz).put("platformId", PLATFORM);
        HashMap<String, Object> map = getReportMap(adz);
        map.put("platformId", PLATFORM);
        map.put("fillTime", mBackTime);
        map.put("upType", 21);
        GameManager.getInstance().reportEventSever(map);
    }

    /**
     * Sends at most one completion report per reportShowAd. adzType 4 and int-to-video slots also
     * update the video click level, and typeCodes[5] is sent as a new event.
     */
    protected void reportVideoCompleted(AdzConfig adzConfig) {
        if (!canReportVideoCompleted) {
            return;
        }
        canReportVideoCompleted = false;
        HashMap<String, Object> map = getReportMap(adzConfig);
        map.put("platformId", PLATFORM);
        map.putAll(GameManager.getInstance().getGameParam());
        map.put("upType", 16);
        AdSceneManager.getInstance().updateSceneAdzCode(map, 16, adzConfig.adzCode);
        GameManager.getInstance().reportEventSever(map);
        if (adzConfig.adzType == 4 || isIntToVideo(adzConfig)) {
            MediationReport.handleAdsLevel("video_click_level");
        }
        adsOnNewEvent(5, adzConfig);
    }


    /**
     * Sent by showHotSplash on every show attempt, whether or not an ad is ready.
     */
    public void reportPlatformRequest(AdzConfig adzConfig) {
        reportAdsUpEvent(adzConfig, 5,
                PLATFORM);
    }

    /**
     * Sent by the hot splash impression callback for every source.
     */
    public void reportPlatformBack(AdzConfig adzConfig) {
        reportAdsUpEvent(adzConfig, 6,
                PLATFORM);
    }

    @Override
    public void reportGameAdsBack(String gameId){
    }

    @Override
    public void reportGameAdsRequest(String gameId){
    }

    @Override
    public void reportVideoClick() {
    }

    /**
     * Counts only events for the banner config whose adzId matches and whose timesLimit is set and
     * not "0,0,0,0". The key uses upType - 1, so adzType 0, adzId "b1" and upType 3 give
     * "0_b1_all_2". Ids of any other slot are ignored.
     */
    private void setNumCount(String adId, int upType) {
        AdzConfig config = null;
        if (mDAUBannerConfig != null &&TextUtils.equals(mDAUBannerConfig.adzId,adId)) {
            config = mDAUBannerConfig;
        }
        if (config != null
                && (config.timesLimit != null && !TextUtils.equals(
                config.timesLimit, "0,0,0,0"))) {
            int countIndex = upType - 1;
            CountLimitUtil.getInstance().setNumCount(
                    config.adzType + "_" + config.adzId + "_all_" + countIndex);
        }
    }

    @Override
    public void showBanner(int pos, boolean isHighMemorySDK, int mBannerTopY) {
        log("showBanner  isHighMemorySDK  mBannerTopY");
        mBannerPosition = pos;
        mGameShowBanner = true;
        if (!mBannerLoaded) {
            log(" banner没有loaded，延迟显示");
            return;
        }
        if (tpBanner == null) {
            LogUtil.LogE("No init Banner");
            return;
        }
        showBannerView();
    }

    @Override
    public void hiddenBanner() {
        log("hiddenBanner");
        mGameShowBanner = false;
        if (tpBanner != null) {
            ViewGroup parent = ((ViewGroup) tpBanner.getParent());
            log("hiddenBanner tpBanner getParent " + parent);
            if (parent != null) {
                parent.removeAllViews();
            }

            tpBanner.setVisibility(View.GONE);
        }
    }

    @Override
    public void loadBanner() {
        needLoadBanner = true;
        log("loadBanner mMobileAdsInit " + mMobileAdsInit);
        if (mMobileAdsInit && mDAUBannerConfig != null) {
            if (tpBanner == null) {
                tpBanner = new TPBanner(((Activity) mContext));
                tpBanner.setAdListener(bannerAdListener);
                tpBanner.setAutoDestroy(false);
                tpBanner.setAutoLoadCallback(true);
            }
            bannerStartTime = System.currentTimeMillis();
            tpBanner.loadAd(mBannerPid);
        }
    }

    /**
     * Rebuilds the layout: it empties the root view and adds the container, full width with
     * wrap-content height, at the top or bottom according to mBannerPosition. mBannerRootView must
     * already be set by initBanner.
     */
    private void resetBannerAdView() {
        if (mBannerCantiner == null) {
            mBannerCantiner = new BannerContainerView(mContext);
        }
        if (mBannerRootView != null) {
            mBannerRootView.removeAllViews();
        }
        int width = ViewGroup.LayoutParams.MATCH_PARENT;
        int height = ViewGroup.LayoutParams.WRAP_CONTENT;
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                width, height);
        // position 2 places the banner at the top, anything else at the bottom
        params.addRule(mBannerPosition == 2 ? RelativeLayout.ALIGN_PARENT_TOP
                : RelativeLayout.ALIGN_PARENT_BOTTOM);
        mBannerRootView.addView(mBannerCantiner, params);
    }

    /**
     * Skipped when there is no context or the Activity is finishing. On the UI thread it rebuilds
     * the container layout, attaches tpBanner at 50dp height only if it has no parent (as after
     * hiddenBanner), and makes it visible. tpBanner must be non-null by then.
     */
    private void showBannerView() {
        log("showBannerView");
        if (mContext != null && !((Activity)mContext).isFinishing()){
            ((Activity)mContext).runOnUiThread(new Runnable(){
                @Override
                public void run(){
                    resetBannerAdView();
                    ViewGroup parent = ((ViewGroup) tpBanner.getParent());
                    log("bannerLayout getParent " + parent);
                    if (parent == null && mBannerCantiner != null) {
                        mBannerCantiner.removeAllViews();
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                DensityUtil.dip2px(mContext, 50));
                        params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                        mBannerCantiner.addView(tpBanner, params);
                    }
                    tpBanner.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    @Override
    public void loadInterstitial() {
        //目前暂不启用集成激励插屏
    }

    @Override
    public boolean isInterstitialReady() {
        return false; //目前暂不启用集成激励插屏
    }


    @Override
    public void showInterstitial(AdListener.ShowCallback showCallback) {
        //目前暂不启用集成激励插屏
    }

    @Override
    public boolean isVideoReady() {
        return false;
    }

    @Override
    public void showVideo(AdListener.ShowCallback showCallback) {
        //目前暂不启用集成激励视频
    }

    @Override
    public void loadVideo() {
        //目前暂不启用集成激励视频
    }

    /**
     * Destroys every SDK ad object and drops all queued hot splash reloads; pending show-timeout
     * messages sit on a separate handler and are not cleared here.
     */
    @Override
    public void onDestroy() {
        if (tpBanner != null) {
            tpBanner.onDestroy();
            tpBanner = null;
        }
        if (tpSplash != null) {
            tpSplash.onDestroy();
            tpSplash = null;
        }

        if (coldTpSplash != null) {
            coldTpSplash.onDestroy();
            coldTpSplash = null;
        }
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void initAdsSdk(Application application) {
        log("initAdsSdk");
    }

    @Override
    public void requestColdSplash(ViewGroup viewGroup, AdIdConfig coldSplashConfig, Context context, ColdSplashListener adListener) {

        log("requestColdSplash");
        if (coldSplashConfig == null || adListener == null) {
            return;
        }
        mContext = context;
        if (!getAppIdPid(coldSplashConfig.adzUnionIdVals)){
            adListener.onReceiveAdFailed("cold splash appId/pid invalid");
            return;
        }
        coldSplashPid = appPid;
        this.coldDAUSplashConfig =coldSplashConfig;
        this.coldSplashListener = adListener;

        SdkInitHelper.InitCallback2 initCallback = new SdkInitHelper.InitCallback2() {
            @Override
            public void onInitSucceed(Object o) {
                if (!adListener.canContinueColdSplash()){
                    log("cold splash init success ignored");
                    return;
                }
                loadColdSplashAd();
            }

            @Override
            public void onInitFail(Object o) {
                adListener.onReceiveAdFailed("cold splash tradplus sdk init failed");
            }
        };
        initSDK(initCallback);
    }

    @Override
    public boolean showColdSplash() {

        log("showColdSplash");
        if (coldTpSplash == null || coldSplashListener == null) {
            return false;
        }
        if (coldTpSplash.isReady()) {
            coldTpSplash.showAd();
            postShowTimeout(msg_show_timeout_coldSplash, coldSplashLoadName, coldDAUSplashConfig);
            return true;
        } else {
            LogUtil.LogDByDebug("The ColdSplash wasn't loaded yet");
            coldSplashListener.onShowAdFailed("cold splash ad not ready");
        }
        return false;

    }

    @Override
    public boolean showHotSplash() {
        log("showHotSplash");
        if (mDAUSplashConfig == null) {
            return false;
        }
        reportPlatformRequest(mDAUSplashConfig);
        if (tpSplash != null && tpSplash.isReady()) {
            tpSplash.showAd();
            postShowTimeout(msg_show_timeout_splash, mSplashLoadName, mDAUSplashConfig);
            return true;
        } else {
            LogUtil.LogDByDebug("The HotSplash wasn't loaded yet");
            reloadHotSplash(0);
        }
        return false;
    }

    /**
     * Removes any queued reload first, so at most one is pending; the delay is in seconds, so 2
     * becomes 2000 ms.
     */
    private void reloadHotSplash(int delaySeconds) {
        mHandler.removeCallbacks(SplashReLoadRunnable);
        mHandler.postDelayed(SplashReLoadRunnable, delaySeconds * 1000);
    }

    @Override
    public void reSetConfig(Map<String, AdzConfig> changeMaps) {
        reSetBannerConfig();
    }
}
