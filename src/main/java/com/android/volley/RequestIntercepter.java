/*
 * Callbacks that the network library makes for the phases of each request. Each phase method
 * passes the request id, a custom id and timing, but each puts its parameters in its own order.
 */
package com.android.volley;

/**
 * Watches the network library's requests.
 */
public interface RequestIntercepter {
    void networkOnStart(String reqId, String customId, String url);

    void networkOnSuccess(String reqId, String customId, int time, String json);

    void networkOnCodeFail(String reqId, String customId, String errorMsg, String requestUrl, int time, String json);

    void networkOnFail(String reqId, String customId, String errorMsg, int time, String requestUrl);

    void networkOnTimeoutFail(String reqId, String requestUrl, String customId, int time, String errorMsg);

    /**
     * Lets an implementation say whether the request with this id and url is intercepted.
     */
    boolean isRequestOnIntercept(String reqId, String url);

    boolean isNetworkReachable();
}
