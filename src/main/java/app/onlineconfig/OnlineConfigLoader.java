/*
 * Runs the remote config sync and the follow-up event callbacks over one Volley queue. startSync
 * wraps loadConfig in a SyncTask, and loadConfig signs and encodes the request parameters, POSTs
 * them, decrypts the reply and hands it to ConfigParser. The task callback then pushes the outcome
 * into OnlineConfigState and saves a ConfigStore snapshot. checkAndReport and retryPendingReports
 * send the pending events kept in ConfigStore. A failed send is resent from the main thread after
 * 10 seconds, up to a stored limit, and then marked with markReported(name, false). The store and
 * state objects are shared with the parser and with OnlineConfigManager.
 */
package app.onlineconfig;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.crypto.XorDecoder;
import app.log.DebugLogger;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.RequestQueueConfig;
import com.android.volley.Response;
import com.android.volley.ThreadPriorityEnum;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.common.common.HostConstants;
import com.common.common.utils.EncryptUtils;
import com.common.common.utils.LogUtils;
import com.google.gson.Gson;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles network operations for online config sync and event reporting.
 * Manages the sync task lifecycle, request building, HTTP calls, and
 * analytics event reporting with retry support.
 */
class OnlineConfigLoader {

    /**
     * Both request paths are resolved once, when the class loads. configPath is used for the sync
     * POST and reportPath for event callbacks.
     */
    private static final String reportPath = XorDecoder.xorDecode(new byte[]{}, new byte[]{});
    private static final String configPath = XorDecoder.xorDecode(new byte[]{}, new byte[]{});

    private final Context context;
    private final ConfigStore eventStore;
    private final OnlineConfigState state;
    private final RequestQueue requestQueue;

    /**
     * Both fields are mutable, but only paramBuilder is set here. syncTask stays null until the
     * first startSync call.
     */
    private ParamBuilder paramBuilder;
    /**
     * Created lazily by the first startSync call and reused after that. resetAndRequest returns
     * false while this is still null.
     */
    private SyncTask syncTask;

    private final ConfigParser parser;

    public OnlineConfigLoader(Context context, ConfigStore eventStore, OnlineConfigState state) {
        this.context = context;
        this.eventStore = eventStore;
        this.state = state;
        this.paramBuilder = new ParamBuilder();
        // The parser gets this loader together with the same store and state objects, so anything
        // it writes is seen here and by OnlineConfigManager.
        this.parser = new ConfigParser(this, eventStore, state);

        // The queue is built with a thread pool of one and a slightly raised priority. Every
        // request from this loader, including the sync, CDN fetches and event callbacks, goes
        // through it.
        RequestQueueConfig queueConfig = new RequestQueueConfig();
        queueConfig.setThreadPoolSize(1);
        this.requestQueue = Volley.newRequestQueue(context, queueConfig);
        this.requestQueue.setThreadPriority(ThreadPriorityEnum.SLIGHT_HIGH);
    }

    /**
     * Only the first call creates the task and its callback. Every call, including later ones,
     * starts that same task again.
     */
    public void startSync() {
        DebugLogger.startTrace(DebugLogger.logTagSdk);
        if (syncTask == null) {
            syncTask = new SyncTask(() -> loadConfig());
            syncTask.setCallback(new SyncTask.Callback() {
                @Override
                public void onSuccess(ConfigResult result) {
                    // The count is read from the task that just succeeded and sent as the count
                    // field of the success event.
                    int count = syncTask.getRunCount();
                    ConfigLogger.debug("" + count + "");
                    // The success event and the store snapshot both happen before the load-state
                    // change, so listeners notified by onLoadStateChanged see the saved store.
                    state.reportSyncSuccess(count);
                    eventStore.saveSnapshot();
                    // The load-state code is 2 when the parsed result reports success and 1 when
                    // the request completed but the result did not. onFailure below sends 0.
                    state.onLoadStateChanged(result.success ? 2 : 1);

                    DebugLogger.finishTrace(DebugLogger.logTagSdk);
                }

                @Override
                public void onFailure() {
                    ConfigLogger.debug("同步失败，重复" + syncTask.getRunCount() + "");
                    state.onLoadStateChanged(0);
                    state.reportSyncFailed();
                }

                @Override
                public void onStart() {
                    ConfigLogger.debug("在线参数请求任务开始执行~");
                    state.reportSyncStart();
                }

                @Override
                public void onRetry(int count) {
                    ConfigLogger.debug("同步失败，重试runCount:" + count + "" + System.currentTimeMillis());
                }
            });
        }
        syncTask.start();
    }

    /**
     * Restarts an existing task only if it is still running, or in any state when force is true.
     * It returns false when startSync was never called, or when the task has finished and force is
     * false. For example, a finished task with force=false sends nothing and returns false.
     */
    public boolean resetAndRequest(boolean force) {
        ConfigLogger.debug("重置在线参数请求");
        if (syncTask != null && (!syncTask.isFinished() || force)) {
            syncTask.cancel();
            // The builder is reset after the cancel and before the restart, so the next
            // fetchConfig builds its parameters from the reset builder.
            if (paramBuilder != null) {
                paramBuilder.reset();
            }
            syncTask.start();
            return true;
        }
        return false;
    }

    /**
     * An event is sent only the first time its name is seen. Once the map returned by
     * getPendingEvents holds a name_RETRY_COUNT key, later calls only log. For the name "login",
     * the key "login_RETRY_COUNT" is set to "0" and the value stored under "login" is sent as the
     * payload.
     */
    public void checkAndReport(String eventName) {
        Map<String, String> pendingEvents = eventStore.getPendingEvents();
        if (pendingEvents != null && pendingEvents.containsKey(eventName)) {
            if (LogUtils.isDebugEnabled()) {
                ConfigLogger.debug("【callback】匹配到事件名称 = " + eventName);
            }
            String retryKey = eventName + "_RETRY_COUNT";
            if (pendingEvents.containsKey(retryKey)) {
                if (LogUtils.isDebugEnabled()) {
                    ConfigLogger.debug("匹配到事件名称 = " + eventName + " 当前重试次数 = " + pendingEvents.get(retryKey));
                }
            } else {
                if (LogUtils.isDebugEnabled()) {
                    ConfigLogger.debug("【callback】上报事件名称 = " + eventName);
                }
                // The marker goes in before reportEvent, so a later lookup while the asynchronous
                // send is in flight finds it and does not send a second time.
                pendingEvents.put(retryKey, "0");
                reportEvent(eventName, pendingEvents.get(eventName));
            }
        }
    }

    /**
     * Runs checkAndReport for each pending name. Names that already carry a retry marker are
     * skipped there, and a null list does nothing.
     */
    public void retryPendingReports() {
        List<String> eventNames = eventStore.getPendingEventNames();
        if (eventNames != null) {
            for (String eventName : eventNames) {
                checkAndReport(eventName);
            }
        }
    }

    /**
     * Blocks the caller for up to 10 seconds while it waits on the future. A timeout surfaces as a
     * TimeoutException and a request error as an ExecutionException from future.get.
     */
    public String fetchUrl(String url) throws Exception {
        RequestFuture<String> future = RequestFuture.newFuture();
        StringRequest request = new StringRequest(Request.Method.GET, url, future, future) {
            @Override
            protected boolean useFrameworkEncryption() {
                return false;
            }

            @Override
            public String getBizName() {
                return HostConstants.CDN.getBizName();
            }
        };
        request.setTag("OnlineConfigNewThread");
        // Uses a 5000 ms timeout with zero retries and a backoff multiplier of 0, so each request
        // is tried exactly once. The outer 10 s wait is longer than that, so Volley's own timeout
        // normally fires first.
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 0));
        requestQueue.add(request);
        return future.get(10_000L, TimeUnit.MILLISECONDS);
    }

    /**
     * Builds the parameters from the context and the stored config version, then serializes them
     * with Gson. The query string carries both the encoded JSON and a signature over that same
     * JSON, along with scVer 1.1.
     */
    private String fetchConfig(RequestQueue queue) throws Exception {
        RequestFuture<String> future = RequestFuture.newFuture();
        Map<String, Object> params = paramBuilder.build(context, eventStore.getVersion());
        String jsonParams = new Gson().toJson(params);
        ConfigLogger.debug("" + jsonParams);
        String encodedData = EncryptUtils.encode(jsonParams);
        String sign = EncryptUtils.sign(jsonParams);
        String queryString = String.format(Locale.ENGLISH,
                "?ENCODE_DATA=%s&sign=%s&scVer=%s", encodedData, sign, "1.1");
        StringRequest request = new StringRequest(Request.Method.POST, getFullUrl(configPath + queryString), future, future) {
            @Override
            protected boolean useFrameworkEncryption() {
                return true;
            }

            @Override
            public String getBizName() {
                return HostConstants.REMOTECFG.getBizName();
            }
        };
        // The request UUID is stored as the relation id before the request is queued. OSS events
        // sent later through OnlineConfigState carry it as relation_id.
        state.setRelationId(request.getRequestUUID());
        request.setTag("OnlineConfigNewThread");
        // Caching is turned off so that every sync goes to the server.
        request.setShouldCache(false);
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 0));
        queue.add(request);
        // The reply is decrypted before it is returned. Timeouts and request errors from the wait
        // propagate through loadConfig to the SyncTask.
        String response = ConfigLogger.decrypt(future.get(10_000L, TimeUnit.MILLISECONDS));
        ConfigLogger.debug("" + response);
        return response;
    }

    /**
     * This is the unit of work the SyncTask runs. Any exception from the fetch or the parse is
     * thrown to the task that invoked it.
     */
    private ConfigResult loadConfig() throws Exception {
        String response = fetchConfig(requestQueue);
        return parser.parse(context, response);
    }

    /**
     * Joins the base URL with the relative path and logs the combined URL.
     */
    private String getFullUrl(String relativePath) {
        String baseUrl = "";
        String result = baseUrl + relativePath;
        ConfigLogger.debug("getFullUrl  curBaseUrl:" + result);
        return result;
    }

    /**
     * Delayed retries come back through here with the same name and payload as the first attempt.
     */
    private void resendEvent(String eventName, String eventData) {
        reportEvent(eventName, eventData);
    }

    /**
     * A null payload sends nothing and schedules no retry. A decrypted JSON reply with code "0000"
     * marks the event as reported. Any other code, JSON that fails to parse, or a network error
     * schedules a retry. A null decrypted reply does neither, so the event stays pending with its
     * marker set.
     */
    private void reportEvent(final String eventName, final String eventData) {
        if (eventData != null) {
            String url = getFullUrl(reportPath);
            String encodedData = EncryptUtils.encode(eventData);
            // If signing throws, the stack trace is printed and sign stays null, so the query
            // string is formatted with the text "null".
            String sign = null;
            try {
                sign = EncryptUtils.sign(eventData);
            } catch (Exception e) {
                e.printStackTrace();
            }
            String queryString = String.format(Locale.ENGLISH,
                    "?ENCODE_DATA=%s&sign=%s", encodedData, sign);
            ConfigLogger.debug("【callback】上报事件名称 = " + eventName + "" + eventData + "" + url + queryString);
            StringRequest request = new StringRequest(Request.Method.POST, url + queryString, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    response = ConfigLogger.decrypt(response);
                    ConfigLogger.debug("【callback】json解密成功：" + response);
                    if (response != null) {
                        try {
                            JSONObject json = new JSONObject(response);
                            if ("0000".equals(json.getString("code"))) {
                                eventStore.markReported(eventName, true);
                                ConfigLogger.debug("【callback】" + eventName + " 上报成功，移除缓存。");
                            } else {
                                scheduleRetry(eventName, eventData);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            scheduleRetry(eventName, eventData);
                        }
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    scheduleRetry(eventName, eventData);
                }
            }) {
                @Override
                protected boolean useFrameworkEncryption() {
                    return true;
                }

                @Override
                public String getBizName() {
                    return HostConstants.REMOTECFG.getBizName();
                }
            };
            request.setTag("OnlineConfigNewCallbackThread");
            requestQueue.add(request);
        }
    }

    /**
     * The retry count is read from the store. Counts 0, 1 and 2 are raised by one, and a resend is
     * posted on the main looper 10 seconds later. At 3 or more the event is marked with
     * markReported(name, false) and is not sent again. Starting from 0, an event therefore gets at
     * most three delayed resends after its first attempt.
     */
    private void scheduleRetry(final String eventName, final String eventData) {
        ConfigLogger.debug("【callback】" + eventName + " 10s 后重试上报。");
        int retryCount = eventStore.getRetryCount(eventName);
        if (retryCount < 3) {
            eventStore.setRetryCount(eventName, String.valueOf(retryCount + 1));
            new Handler(Looper.getMainLooper()).postDelayed(() -> resendEvent(eventName, eventData), 10_000L);
        } else {
            eventStore.markReported(eventName, false);
        }
    }
}
