/*
 * Fetches the uatt config from a backend, caches it in SharedPreferences and hands it to
 * registered callbacks. initialize checks the cache and the stored version; if a fetch is needed
 * it posts initRequest 15 s later, which starts a fixed-delay scheduler. Each tick enqueues an
 * encoded, signed Volley POST. A good response is decrypted on a worker thread, saved, broadcast,
 * and stops polling. Any failure goes through scheduleRetry, which counts attempts, stops past the
 * limit, or rereads interval and limit and restarts when the interval changed.
 */
package app.ellevel;

import config.ConfigReader;
import app.crypto.XorDecoder;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleySingleton;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.common.common.AppConfig;
import com.common.common.HostConstants;
import com.common.common.UserAppHelper;
import com.common.common.utils.AesUtils;
import com.common.common.utils.DevicesUtils;
import com.common.common.utils.SharedPreferencesUtil;
import com.common.common.utils.ChannelUtil;
import com.common.common.utils.RequestEncoder;
import com.common.common.utils.LogUtil;
import com.common.common.utils.InstallTimeHelper;
import com.common.common.utils.VersionHelper;
import com.common.common.workmanager.ExecutorFactory;
import com.common.common.workmanager.NamedRunnable;
import com.common.route.UserGameHelperRoute;

import java.util.ArrayList;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/***
 * 负责管理uatt配置数据的加载，注册
 * 加载：延时后通过定时方式向后台请求数据，成功后会缓存到本地，同时告知监听器
 * 注册：提供注册方法，供外部注册，当有原始配置文件数据时，会回调
 */
/*package*/ class UattConfigManager {

    /**
     * Key passed to AesUtils.decrypt for every response body in handleResponse.
     */
    private static final String aesKey = XorDecoder.xorDecode(new byte[]{}, new byte[]{});
    //已注册的回调列表
    private final Vector<UattCallback> callbacks = new Vector<>(2);

    /**
     * Replaced by each startScheduler and nulled by stopScheduler.
     */
    private ScheduledExecutorService scheduler;
    //配置请求的定时任务
    private ConfigRequestTask requestTask;
    //配置请求周期(秒)
    private int intervalSeconds = 10;
    //最大请求次数,超过这个次数就不会再请求了
    private int maxRequestCount = 15;

    //本次启动内请求的次数
    private int requestCount = 1;
    //当前版本之前已请求的总次数:新版本没有记录时为0
    private int totalRequestCount = 0;
    //是否成功过一次，不需要执行后续的逻辑
    private volatile boolean configReceived = false;

    //是否开启uatt:由配置决定
    private final boolean uattEnabled = AppConfig.getBoolean("GAME_UATT_ENABLE", false);
    //是否开启uatt:由外部设置
    private boolean supportUatt;
    //当前版本
    private final String currentVersion = VersionHelper.getInstance().getVersionName(UserAppHelper.getApplication());
    //请求uatt配置的历史版本
    private final String savedVersion = SharedPreferencesUtil.getInstance().getString("uatt_req_version", "");
    //当前版本不等于保存的历史版本
    private final boolean versionChanged = !savedVersion.equals(currentVersion);
    //本地是否缓存过配置文件
    private boolean hasCachedConfig;
    private UattConfigManager() {

    }
    private static class InstanceHolder{
        private static final UattConfigManager instance = new UattConfigManager();
    }
    /**
     * The holder class creates the instance on the first call, which is also when the version and
     * preference field initializers run.
     */
    public static UattConfigManager getInstance(){
        return InstanceHolder.instance;
    }
    /***
     * 设置是否支持uatt
     */
    public void setSupportUatt(boolean isSupport){
        LogUtil.d("UattConfigAgent", "setSupportUatt :" + isSupport);
        // Read only when the delayed initRequest runs, so it must be set within 15 s of initialize
        // to affect this launch.
        supportUatt = isSupport;
    }
    public void initialize() {
        String lastConfig = SharedPreferencesUtil.getInstance().getString("UATT_CONFIG", "");
        // Also decides later whether saveConfig notifies UserGameHelperRoute.
        hasCachedConfig = !TextUtils.isEmpty(lastConfig);
        //没有保存成功过或版本更新了都需要重新请求
        if (!hasCachedConfig || versionChanged) {
            //延后15秒执行
            new Handler(Looper.getMainLooper()).postDelayed(this::initRequest, 15 * 1000);
        }else {
            LogUtil.d("UattConfigAgent", "is same version ,has uatt config:" + lastConfig);
        }
    }

    /***
     * 注册配置的回调
     */
    public void registerCallback(UattCallback callback){
        LogUtil.d("UattConfigAgent", "registerCallback :" + callback);

        // Null is ignored, and an already registered callback is added only once.
        if (callback == null){
           return;
        }
        if (!callbacks.contains(callback)){
            // Only callbacks registered before the save are called; saveConfig clears the list
            // afterwards.
            callbacks.add(callback);
        }
    }
    /***
     * 返回本地缓存的配置文件
     */
    public String getUattConfig(){
        // Same key that saveConfig writes; returns an empty string until a save succeeds.
        String config = SharedPreferencesUtil.getInstance().getString("UATT_CONFIG", "");
        LogUtil.d("UattConfigAgent", "getUattConfig :" + config);
        return config;
    }

    private void initRequest(){
        //决定是否执行该逻辑 = 配置 || 外部设置
        if (uattEnabled || supportUatt){
            //获取当前版本下的请求总次数
            totalRequestCount = SharedPreferencesUtil.getInstance().getInt("uatt_total_count" + currentVersion, 0);
            // False means the first request runs immediately.
            startScheduler(false);
        }else {
            LogUtil.d("UattConfigAgent", "not support uatt, stop!");
        }
    }

    /**
     * Example: delayFirst true, interval 10 gives a first run after 10 s, then a 10 s gap after
     * each run ends. A run only enqueues a request, so gaps barely depend on response time.
     */
    private void startScheduler(boolean delayFirst) {
        int initialDelay;
        if (delayFirst) {
            initialDelay = intervalSeconds;
        } else {
            initialDelay = 0;
        }
        requestTask = new ConfigRequestTask();
        // A fresh executor each time, so a previous one must already be shut down or two loops
        // would poll.
        scheduler = ExecutorFactory.newScheduledExecutor("");
        scheduler.scheduleWithFixedDelay(requestTask, initialDelay, intervalSeconds, TimeUnit.SECONDS);
    }

    private void updateIntervals(){
        // Read on every retry, so remote changes apply while polling.
        int interval = ChannelUtil.parseInt(ConfigReader.getValue("uatt_interval"), 10);
        maxRequestCount = ChannelUtil.parseInt(ConfigReader.getValue("uatt_count"), 15);
        LogUtil.d("UattConfigAgent", "" + interval +", \u8bf7\u6c42\u6700\u5927\u6b21\u6570\uff1a" + maxRequestCount);
        // Only an interval change needs a restart; a new maxRequestCount takes effect on the next
        // scheduleRetry comparison. Example: 10 to 30 stops the loop, and the next request runs
        // after 30 s.
        if (interval != intervalSeconds) {
            //由于固定周期的特性，修改后需停止，再开启
            intervalSeconds = interval;
            stopScheduler();
            startScheduler(true);
        }
    }

    private void stopScheduler() {
        LogUtil.d("UattConfigAgent", "");
        ExecutorService service = scheduler;
        if (service != null) {
            // shutdown lets a running task finish but blocks further runs.
            service.shutdown();
            scheduler = null;
        }
        requestTask = null;
    }

    private class ConfigRequestTask implements Runnable {
        @Override
        public void run() {
            requestConfig();
        }
    }

    private void requestConfig() {
        try {
            // Example: 4 attempts saved from earlier launches plus requestCount 1 gives 5.
            // requestCount only grows on failure, so ticks that fire while a response is pending
            // send the same total.
            int total = totalRequestCount + requestCount;
            LogUtil.d("UattConfigAgent", "" + requestCount + " ,\u8bf7\u6c42\u603b\u6b21\u6570\u4e3a\uff1a" + total);
            String postBody = buildRequestBody(total);
            VolleySingleton.getInstance(UserAppHelper.getApplication())
                    .addToRequestQueue(new JsonRequest<String>(Request.Method.POST, "https://attribution.example:8638/UattServ/getUatt", postBody,
                            this::onConfigResponse,
                            this::onRequestError) {
                        @Override
                        public String getBizName() {
                            return HostConstants.ATTRIBUTION.getBizName();
                        }

                        @Override
                        protected Response parseNetworkResponse(NetworkResponse response) {
                            String jsonString;
                            try {
                                // Body decoded with the header charset, falling back to utf-8; a
                                // decode error becomes a ParseError and reaches onRequestError.
                                jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
                            } catch (Exception e) {
                                return Response.error(new ParseError(e));
                            }
                            return Response.success(jsonString, HttpHeaderParser.parseCacheHeaders(response));
                        }
                        @Override
                        protected boolean useFrameworkEncryption() {
                            return true;
                        }
                    });
            // Saved right after enqueueing, before any response, so the attempt still counts if
            // the app dies. It is skipped when building or enqueueing throws.
            SharedPreferencesUtil.getInstance().setInt("uatt_total_count" + currentVersion, total);
        } catch (Exception e) {
            LogUtil.d("UattConfigAgent", "requestService error: " + e.getMessage());
            // A thrown exception counts as a failed attempt, just like a network error.
            scheduleRetry();
        }

    }

    private void onConfigResponse(String response) {
        LogUtil.d("UattConfigAgent", "\u914d\u7f6e\u8bf7\u6c42\u6210\u529f");
        //处理成功返回的响应
        handleResponse(response);
    }

    private void onRequestError(VolleyError error) {
        LogUtil.d("UattConfigAgent", "" + error);
        //处理请求失败
        scheduleRetry();
    }

    /**
     * The inner JSON carries channel, device id, first-open time and the attempt total.
     * RequestEncoder encodes it and signs the plain JSON, and the outer object holds both results.
     */
    private String buildRequestBody(int total_count) throws Exception {
        JSONObject json = new JSONObject();
        json.put("", UserAppHelper.getSdkChannel());
        json.put("_dev_id", DevicesUtils.getDeviceId());
        json.put("_fst_open_time", InstallTimeHelper.getInstance().getFirstOpenTime(UserAppHelper.getApplication()));
        json.put("total_request_num", total_count);
        String paramsJson = json.toString();
        LogUtil.d("UattConfigAgent", "request params: " + paramsJson);
        String encryptedData = RequestEncoder.encode(paramsJson);
        String sign = RequestEncoder.sign(paramsJson);

        JSONObject requestJson = new JSONObject();
        requestJson.put("encodeData", encryptedData);
        requestJson.put("sign", sign);
        return requestJson.toString();
    }

    /**
     * Called from Volley errors, from the scheduler thread and from the result worker, so the
     * counter and restarts are serialized. Example: with max 15, the 15th failure makes
     * requestCount 16 and stops polling.
     */
    private synchronized void scheduleRetry() {
        requestCount++;
        if (requestCount > maxRequestCount){
            //超过最大次数后不再请求
            stopScheduler();
        }else {
            //重试逻辑
            updateIntervals();
        }
    }

    private void handleResponse(String response) {
        // volatile flag set on the worker thread; a late response after success only stops the
        // scheduler.
        if (configReceived) {
            stopScheduler();
            return;
        }
        // Decryption and parsing run on a cached executor, off the calling thread.
        ExecutorFactory.executeCached(new NamedRunnable("uatt_config_result") {
            @Override
            protected void execute() {
                try {
                    String result = AesUtils.decrypt(response, aesKey, "0000000000000000");
                    LogUtil.d("UattConfigAgent", "\u89e3\u6790\u524d\u6570\u636e\uff1a " + result);
                    JSONObject json = new JSONObject(result);
                    String code = json.optString("code");
                    // Success needs code "0000" and a non-empty data object; "0000" with {} still
                    // retries.
                    if ("0000".equals(code)) {
                        JSONObject data = json.optJSONObject("data");
                        if (data != null && data.length() > 0) {
                            // Set before saving so responses arriving meanwhile are dropped.
                            configReceived = true;
                            saveConfig(data);
                            stopScheduler();
                            return;
                        }
                    }
                    // Reached for any other code or a missing or empty data object.
                    scheduleRetry();
                } catch (Exception e) {
                    LogUtil.d("UattConfigAgent", "");
                    scheduleRetry();
                }
            }
        });
    }

    private void saveConfig(JSONObject config) {
        String config_str = config.toString();
        //将此次结果缓存
        SharedPreferencesUtil.getInstance().setString("UATT_CONFIG", config_str);
        //标记当前版本请求成功过
        SharedPreferencesUtil.getInstance().setString("uatt_req_version", currentVersion);
        //请求成功了，删除历史版本的总请求次数
        SharedPreferencesUtil.getInstance().removeSharePrefParam("uatt_total_count" + savedVersion);
        //本地之前没有缓存过配置时，通知游戏助手
        if (!hasCachedConfig){
            // Only when no config was cached at initialize, so an upgrade that refetches over an
            // existing cache skips this.
            UserGameHelperRoute.getInstance().uattCallback(config_str);
        }
        // Iterates a copy so concurrent registerCallback calls don't disturb the loop.
        ArrayList<UattCallback> tempCallbacks = new ArrayList<>(callbacks);
        LogUtil.d("UattConfigAgent", "");
        for (UattCallback callback : tempCallbacks){
            callback.result(config_str);
        }
        // Each registered callback is notified once.
        callbacks.clear();
        ConfigReader.refresh();
    }
}
