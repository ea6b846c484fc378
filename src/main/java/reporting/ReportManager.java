/*
 * Turns interceptor phase callbacks into "network_request" events. A singleton exposes the enable
 * switch and the whitelist, and each phase method maps its parameters onto one shared parameter
 * map.
 */
package reporting;

import com.common.common.utils.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Reports the phases of the network requests that the interceptor lets through, as
 * "network_request" events.
 */
public class ReportManager {
    private static ReportManager instance;

    /**
     * The shown code only exposes this list. It is returned as the same list, so callers fill it
     * in place.
     */
    private final List<String> whitelist = new ArrayList<>();

    public static synchronized ReportManager getInstance() {
        if (instance == null) {
            instance = new ReportManager();
        }
        return instance;
    }

    /** Requests are reported while the framework's debug log is on. */
    public boolean isReportEnabled() {
        // Follows LogUtils.debug, which EventReporter.setDebugEnabled sets.
        return LogUtils.isDebug();
    }

    /** The request keys whose requests are reported. */
    public List<String> getWhitelist() {
        return whitelist;
    }

    /**
     * The parameter order differs from the interceptor's callback (url comes before customId
     * here), so callers must map the arguments by name. Time is 0 because the request has only
     * just started.
     */
    public void onStart(String reqId, String url, String customId) {
        report("start", reqId, customId, url, null, 0);
    }

    public void onSuccess(String reqId, String json, String customId, int time) {
        // For success, the detail carries the response JSON rather than a url.
        report("success", reqId, customId, json, null, time);
    }

    public void onCodeFail(String reqId, String json, String customId, String errorMsg, String requestUrl, int time) {
        // The detail joins the url and the response with a space, for example "<url> <json>".
        report("code_fail", reqId, customId, requestUrl + " " + json, errorMsg, time);
    }

    public void onFail(String reqId, String requestUrl, String customId, String errorMsg, int time) {
        report("fail", reqId, customId, requestUrl, errorMsg, time);
    }

    public void onTimeoutFail(String reqId, String errorMsg, String customId, int time) {
        // A timeout carries no detail; the detail entry is null.
        report("timeout", reqId, customId, null, errorMsg, time);
    }

    private void report(String phase, String reqId, String customId, String detail, String errorMsg, int time) {
        // Every event has the same six keys. Missing values are stored as null, which HashMap
        // allows.
        HashMap<String, Object> params = new HashMap<>();
        params.put("phase", phase);
        params.put("reqId", reqId);
        params.put("customId", customId);
        params.put("detail", detail);
        params.put("error", errorMsg);
        params.put("time", time);
        EventReporter.report("network_request", params);
    }
}
