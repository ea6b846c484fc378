/*
 * Sends a request whose parameters are serialised to JSON, passed through a native call and
 * encoded into one ENCODE_DATA form field, then decrypts the body that comes back.
 * sendEncryptedRequest builds a Volley StringRequest with custom headers, params and response
 * parsing, adds it to the shared VolleySingleton queue, and returns at once. The response listener
 * AES-decrypts the body, parses it with Gson into the caller's type, and calls onSuccess for code
 * "0" or "0000". Every other outcome reaches onFailed, including network errors. The code is
 * "-100" whenever no parsed response code is available.
 */
package app.net;

import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleySingleton;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.common.common.AppType;
import com.common.common.ConfigReader;
import com.common.common.HostConstants;
import com.common.common.UserAppHelper;
import com.common.common.UserAppEnv;
import com.common.common.givengift.net.NetCallback;
import com.common.common.helper.PayManagerHelper;
import com.common.common.utils.AesUtils;
import com.common.common.utils.ChannelUtil;
import com.common.common.utils.UnionIdUtils;
import com.common.common.utils.LogUtil;
import com.google.gson.Gson;

import app.crypto.XorDecoder;
import app.model.ApiResponse;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class NetRequestHelper {

    private static final String cipherTag = XorDecoder.xorDecode(new byte[] {},
            new byte[] {});

    private static String tag = "NetHelper";

    static String getTag() {
        return tag;
    }

    static void logMessage(String message) {
        logInternal(message);
    }

    private static void logInternal(String message) {
        LogUtil.debug(tag, message);
    }

    /**
     * Results arrive later through the callback from the Volley listeners, never from this method.
     * type must describe a class assignable to T, because the parsed object is cast to T before
     * onSuccess.
     */
    public static <T extends ApiResponse> void sendEncryptedRequest(Map<String, Object> params,
            String endpoint, int method, Type type, final NetCallback<T> callback) {
        logInternal("" + endpoint + "" + params);
        StringRequest stringRequest = new StringRequest(method, endpoint, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                logMessage(" 出参response:" + response);
                // A null or empty body counts as a failure and is not decrypted.
                if (!TextUtils.isEmpty(response)) {
                    String decrypted = null;
                    try {
                        // Decryption, parsing and the callback calls share one try block. An
                        // exception thrown inside callback.onSuccess therefore also reaches the
                        // catch and triggers onFailed.
                        decrypted = AesUtils.decrypt(response, XorDecoder.xorDecode(new byte[] {},
                                new byte[] {}),
                                "0000000000000000");
                        logMessage("" + decrypted);
                        ApiResponse parsed = new Gson().fromJson(decrypted, type);
                        // Success needs a non-null parse and a code of exactly "0" or "0000". For
                        // example, code "1001" goes to onFailed with the server's own code and
                        // message.
                        if (parsed != null &&
                                (TextUtils.equals("0", parsed.getCode()) ||
                                        TextUtils.equals("0000", parsed.getCode()))) {
                            callback.onSuccess((T)parsed);
                        } else if (parsed != null) {
                            callback.onFailed(parsed.getCode(), parsed.getMsg());
                        } else {
                            // Gson returns null for a null or empty JSON string, which ends up
                            // here.
                            callback.onFailed("-100", "request net fail!");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        callback.onFailed("-100", "request net fail!");
                    }
                } else {
                    callback.onFailed("-100", "request net fail!");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                logMessage("upload cloud archive fail...>" + volleyError.getMessage());
                // Volley reports transport failures and error status codes here. The detail is
                // only logged, and the caller always gets code "-100".
                callback.onFailed("-100", "request net fail!");
            }
        }) {
            @Override
            public String getBizName() {
                return HostConstants.PAY.getBizName();
            }

            @Override
            protected boolean useFrameworkEncryption() {
                // Returning true opts this request into the request framework's encryption flag.
                return true;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = super.getHeaders();
                // Volley's default getHeaders returns an immutable empty map, so an empty result
                // is replaced with a HashMap before the put calls below. A non-empty map from the
                // superclass is extended as returned.
                if (Collections.<String, String>emptyMap().equals(headers)) {
                    if (headers.isEmpty()) {
                        headers = new HashMap<>();
                    }
                }
                // SDK-type apps put the app key into the first header, and other apps put the SDK
                // channel there.
                if (AppType.SDK.equals(UserAppHelper.getAppTypeName())) {
                    headers.put("",
                            UnionIdUtils.getAppKey(UserAppHelper.getApplication()));
                } else {
                    headers.put("",
                            UserAppHelper.getSdkChannel());
                }
                headers.put("x-deviceId",
                        UserAppHelper.getDeviceIdentifier(false));
                headers.put("x-pkg",
                        UserAppHelper.getApplication().getPackageName());
                headers.put("",
                        PayManagerHelper.getInstance().getPayChannel(""));
                // Both version headers use the supplied default when the config entry is absent.
                headers.put("",
                        ConfigReader.getStringConfig("SDK_VERSION", ""));
                headers.put("",
                        ConfigReader.getStringConfig("PAYMENT_VERSION", ""));
                LogUtil.debug(NetRequestHelper.getTag(),
                        "" +
                                headers.get("") +
                                " x-deviceId: " +
                                headers.get("x-deviceId") +
                                " x-pkg:" +
                                headers.get("x-pkg") +
                                "" +
                                headers.get("") +
                                "" +
                                headers.get("") +
                                "" +
                                headers.get(""));
                return headers;
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // The request body is a single form field. params go to JSON with Gson, then to
                // the native jniCall with the argument "3", then through ChannelUtil.encodeParam.
                Map<String, String> mParam = new HashMap<>();
                Gson gson = new Gson();
                // params is captured from the enclosing method and serialised only when Volley
                // asks for the body, so changes to the map made before sending are included.
                String paramStr = gson.toJson(params);
                String enData = UserAppEnv.getAppEnv().jniCall("3", paramStr);
                mParam.put("ENCODE_DATA",
                        ChannelUtil.encodeParam(enData));
                return mParam;
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                String parsed;
                try {
                    // The body is always decoded as UTF-8, whatever charset the response headers
                    // name. Cache headers are still parsed for Volley's cache.
                    parsed = new String(response.data, "utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    parsed = null;
                }

                // A null string is still delivered as a success and reaches onResponse, where it
                // is handled as an empty body.
                return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
            }
        };
        // Adding to the queue starts the request asynchronously, so this method returns before
        // either listener runs.
        RequestQueue requestQueue = VolleySingleton.getInstance(UserAppHelper.getApplication()).getRequestQueue();
        requestQueue.add(stringRequest);
    }
}
