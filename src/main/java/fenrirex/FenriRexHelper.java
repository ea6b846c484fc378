/*
 * Stores, fetches and deletes this device's cloud save data on a remote archive service through
 * Volley requests. Each public method puts the keys, SDK channel and device id into a map.
 * getParams turns that map into JSON, transforms it with jniCall("3") and getEncodeData, and posts
 * it as one ENCODE_DATA form field. Each listener reads the UTF-8 body, AES-decrypts it, parses it
 * as JSON and treats a "code" of "0000" as success, reporting 1 or 0 to the caller's callback. A
 * fetch then downloads the file behind each returned downloadUrl; a batch fetch gathers several
 * downloads into one JSON object under a shared lock.
 */
package fenrirex;

import app.crypto.XorDecoder;

import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleySingleton;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.common.common.HostConstants;
import com.common.common.UserAppEnv;
import com.common.common.UserAppHelper;
import com.common.common.utils.AesUtils;
import com.common.common.utils.ChannelUtil;
import com.common.common.utils.DevicesUtils;
import com.common.common.utils.LogUtils;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import app.stub.JsonUtils;

/**
 * Has no instance state: each call gets the shared request queue from VolleySingleton, queues its
 * own request and returns before any callback runs.
 */
public class FenriRexHelper {

    private static final String cipherKey = XorDecoder.xorDecode(new byte[]{}, new byte[]{});

    /**
     * 删除云存档
     */
    public static void deleteFenriRex(final String keys, final ResultCallback callback) {
        // dataKeys is added only when keys is non-empty, and the keys string is sent as given. The
        // same keys value is echoed back as the key argument of every callback from this call.
        final Map<String, Object> params = new HashMap<>();
        if (!TextUtils.isEmpty(keys)) {
            params.put("dataKeys", keys);
        }
        params.put("", UserAppHelper.getSdkChannel());
        params.put("deviceId", DevicesUtils.getDeviceId());
        RequestQueue requestQueue = VolleySingleton.getInstance(UserAppHelper.getApplication()).getRequestQueue();
        StringRequest request = new StringRequest(Request.Method.POST, "https://archive.example:8637/FenriRexServ/device/delData", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (!TextUtils.isEmpty(response)) {
                    try {
                        // The same decrypt-then-parse step appears in all four listeners. Any
                        // exception from decryption or JSON parsing is caught below, and control
                        // then reaches the failure callback after the try block.
                        String decodeStr = AesUtils.decrypt(response, XorDecoder.xorDecode(new byte[]{}, new byte[]{}), "0000000000000000");
                        log("delete cloud archive result ：" + decodeStr);
                        JSONObject jsonObject = new JSONObject(decodeStr);
                        // Success needs both a "code" field and the exact text "0000". For
                        // example, {"code":"0001"} or a body with no code reports 0.
                        if (!jsonObject.has("code") || !TextUtils.equals("0000", jsonObject.optString("code"))) {
                            callback.onResult(0, "delete cloud archive fail", keys);
                        } else {
                            callback.onResult(1, "delete cloud archive success", keys);
                        }
                        return ;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Reached when the body is empty, including the null that parseNetworkResponse
                // leaves when UTF-8 decoding fails, or when the try block threw.
                callback.onResult(0, "delete cloud archive fail", keys);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                log("delete cloud archive fail...>" + error.getMessage());
                callback.onResult(0, "delete cloud archive fail", keys);
            }
        }) {
            @Override
            public String getBizName() {
                return HostConstants.FENRIREX.getBizName();
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Runs when the request is sent, not when it is built, so it serializes the params
                // map captured above. The JSON travels only inside ENCODE_DATA, next to the fixed
                // "1.1" value.
                Map<String, String> params1 = new HashMap<>();
                Gson gson = new Gson();
                String json = gson.toJson(params);

                //AES/ECB/NoPadding统一一套cipherKey
                params1.put("", "1.1");
                params1.put("ENCODE_DATA", ChannelUtil.getEncodeData(UserAppEnv.getAppEnv().jniCall("3", json)));
                log("delete cloud archive params = ：" + json);
                return params1;
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                // If the bytes cannot be read as UTF-8, result stays null. Response.success still
                // delivers it, and onResponse treats null as an empty body, which gives a failure.
                String result = null;
                try {
                    result = new String(response.data, "utf-8");

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                return Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
            }

            @Override
            protected boolean useFrameworkEncryption() {
                return true;
            }
        };
        // Queuing is asynchronous, so deleteFenriRex returns at once and the result comes only
        // through callback.
        requestQueue.add(request);
    }

    /**
     * 上传游戏数据
     *
     * @param keys     备份的数据键值
     * @param data     备份的数据
     */
    public static void uploadFenriRex(final String keys, String data, final ResultCallback callback) {
        // Upload uses the same request shape as delete, but sends a single dataKey plus the
        // encoded data.
        final Map<String, Object> params = new HashMap<>();
        try {
            // URL-encodes the payload, so "a b&c" is sent as "a+b%26c". downloadArchiveFile
            // reverses this with URLDecoder. If encoding throws, the unencoded data is sent.
            data = URLEncoder.encode(data, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        params.put("dataKey", keys);
        params.put("", data);
        params.put("", UserAppHelper.getSdkChannel());
        params.put("deviceId", DevicesUtils.getDeviceId());
        RequestQueue requestQueue = VolleySingleton.getInstance(UserAppHelper.getApplication()).getRequestQueue();
        StringRequest request = new StringRequest(Request.Method.POST, "https://archive.example:8637/FenriRexServ/device/reportData", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (!TextUtils.isEmpty(response)) {
                    try {
                        String decodeStr = AesUtils.decrypt(response, XorDecoder.xorDecode(new byte[]{}, new byte[]{}), "0000000000000000");
                        log("upload cloud archive result ：" + decodeStr);
                        JSONObject jsonObject = new JSONObject(decodeStr);
                        // Success is the same test as in delete, written the other way round:
                        // "code" must be present and equal to "0000".
                        if (jsonObject.has("code") && TextUtils.equals("0000", jsonObject.optString("code"))) {
                            callback.onResult(1, "upload cloud archive success", keys);
                        } else {
                            callback.onResult(0, "upload cloud archive fail", keys);
                        }
                        return ;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
                // Shared fallback for an empty or null body and for a decrypt or parse exception.
                callback.onResult(0, "upload cloud archive fail", keys);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                log("upload cloud archive fail...>" + error.getMessage());
                callback.onResult(0, "upload cloud archive fail", keys);
            }
        }
        ) {
            @Override
            public String getBizName() {
                return HostConstants.FENRIREX.getBizName();
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params1 = new HashMap<>();
                Gson gson = new Gson();
                String json = gson.toJson(params);

                //AES/ECB/NoPadding统一一套cipherKey
                params1.put("", "1.1");
                params1.put("ENCODE_DATA", ChannelUtil.getEncodeData(UserAppEnv.getAppEnv().jniCall("3", json)));
                log("upload cloud archive params = ：" + json);
                return params1;
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                String result = null;
                try {
                    result = new String(response.data, "utf-8");

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                return Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
            }

            @Override
            protected boolean useFrameworkEncryption() {
                return true;
            }
        };
        requestQueue.add(request);
    }

    /**
     * Package-level entry point used by every request in this class. It forwards to logMessage,
     * which adds the class tag.
     */
    static void log(String content) {
        logMessage(content);
    }

    /**
     * 拼接 keys 列表为字符串，以逗号分隔
     *
     * @param keys 键值集合
     * @return 拼接后的字符串
     */
    private static String joinKeys(Iterable<String> keys) {
        // Puts a comma before every key except the first: ["a","b","c"] gives "a,b,c", and an
        // empty list gives "".
        StringBuilder builder = new StringBuilder();
        for (String key : keys) {
            if (builder.length() > 0) {
                builder.append(",");
            }
            builder.append(key);
        }
        return builder.toString();
    }

    /**
     * 拉取云存档数据
     *
     * @param keys     备份的数据键值
     * @param callback 拉取数据结果回调
     */
    public static void getFenriRex(final String keys, final DataCallback callback) {
        final Map<String, Object> params = new HashMap<>();
        // Sends one key as a plain string; batchGetFenriRex sends a list instead.
        params.put("dataKey", keys);
        params.put("", UserAppHelper.getSdkChannel());
        params.put("deviceId", DevicesUtils.getDeviceId());
        RequestQueue requestQueue = VolleySingleton.getInstance(UserAppHelper.getApplication()).getRequestQueue();
        StringRequest request = new StringRequest(Request.Method.POST, "https://archive.example:8637/FenriRexServ/device/getData", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (!TextUtils.isEmpty(response)) {
                    try {
                        String decodeStr = AesUtils.decrypt(response, XorDecoder.xorDecode(new byte[]{}, new byte[]{}), "0000000000000000");
                        log("get cloud archive：" + decodeStr);
                        JSONObject jsonObject = new JSONObject(decodeStr);
                        // A body without "code" is a failure with empty data.
                        if (!jsonObject.has("code")) {
                            callback.onResult(0, "get cloud archive fail, reason：unknow", keys, "");
                            return ;
                        }

                        if (!TextUtils.equals("0000", jsonObject.optString("code"))) {

                            // A code of "-10" is reported as success with empty data. A caller can
                            // therefore tell this case apart from a failure by code 1 with data
                            // "".
                            if (TextUtils.equals("-10", jsonObject.optString("code"))) {//无存档
                                callback.onResult(1, "get cloud archive success,data empty", keys, "");
                            } else {
                                callback.onResult(0, "get cloud archive fail, reason：unknow", keys, "");
                            }
                        } else {
                            // If "data" is absent, optJSONObject returns null and the chained call
                            // throws a NullPointerException. The catch below logs it and the
                            // unknown-reason failure callback runs. An empty downloadUrl is
                            // handled like "-10".
                            String url = jsonObject.optJSONObject("data").optString("downloadUrl");
                            if (TextUtils.isEmpty(url)) {//无存档
                                callback.onResult(1, "get cloud archive success,data empty", keys,"");
                                return ;
                            } else {
                                // This listener does not call callback itself on this path.
                                // downloadArchiveFile reports 1 with the file text or 0 once the
                                // GET finishes.
                                downloadArchiveFile(keys,url ,callback);
                            }

                        }
                        return ;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // An empty or null body is reported as a server interface failure, unlike an
                    // exception, which is reported as unknown.
                    callback.onResult(0, "get cloud archive fail, reason：server interface fail", keys, "");
                    return ;
                }
                callback.onResult(0, "get cloud archive fail, reason：unknow", keys, "");
                return ;

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A Volley error, such as a network failure or an error status, gives the same
                // server interface failure as an empty body.
                callback.onResult(0, "get cloud archive fail, reason：server interface fail", keys, "");
                log("get cloud archive fail ：" + error.getMessage());
            }
        }
        ) {
            @Override
            public String getBizName() {
                return HostConstants.FENRIREX.getBizName();
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params1 = new HashMap<>();
                Gson gson = new Gson();
                String json = gson.toJson(params);

                //AES/ECB/NoPadding统一一套cipherKey
                params1.put("", "1.1");
                params1.put("ENCODE_DATA", ChannelUtil.getEncodeData(UserAppEnv.getAppEnv().jniCall("3", json)));
                log("get cloud archive params = ：" + json);
                return params1;
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                String result = null;
                try {
                    result = new String(response.data, "utf-8");

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                return Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
            }

            @Override
            protected boolean useFrameworkEncryption() {
                return true;
            }
        };
        requestQueue.add(request);
    }

    /**
     * 批量拉取云存档数据
     *
     * @param keys     备份的数据键值集合，可以传 JSON 数组字符串、逗号分隔字符串或 JSON 对象
     * @param callback 拉取数据结果回调，成功时 data 为 JSON 对象字符串
     */
    public static void batchGetFenriRex(final String keys, final DataCallback callback) {
        // Normalizes the accepted input forms into a de-duplicated, trimmed list. If nothing
        // usable remains, the method fails at once with key "" and data "{}" and sends no request.
        final List<String> keyList = parseKeys(keys);
        if (keyList.isEmpty()) {
            callback.onResult(0, "get cloud archive fail, reason：unknow", "", "{}");
            return;
        }
        // This joined string, not the raw input, is the key argument of every batch callback. So
        // '["a","b","a"]' is echoed as "a,b".
        final String requestKeys = joinKeys(keyList);
        final Map<String, Object> params = new HashMap<>();
        // Puts the List itself in the map, so Gson writes dataKeys as a JSON array such as
        // ["a","b"]. The single fetch sends a string instead.
        params.put("dataKeys", keyList);
        params.put("", UserAppHelper.getSdkChannel());
        params.put("deviceId", DevicesUtils.getDeviceId());
        RequestQueue requestQueue = VolleySingleton.getInstance(UserAppHelper.getApplication()).getRequestQueue();
        StringRequest request = new StringRequest(Request.Method.POST, "https://archive.example:8637/FenriRexServ/device/batchGetData", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (!TextUtils.isEmpty(response)) {
                    try {
                        String decodeStr = AesUtils.decrypt(response, XorDecoder.xorDecode(new byte[]{}, new byte[]{}), "0000000000000000");
                        log("batch get cloud archive：" + decodeStr);
                        JSONObject jsonObject = new JSONObject(decodeStr);
                        if (!jsonObject.has("code")) {
                            callback.onResult(0, "get cloud archive fail, reason：unknow", requestKeys, "{}");
                            return ;
                        }

                        // Every code other than "0000", including "-10", fails the whole batch
                        // with data "{}". Only getFenriRex treats "-10" as an empty success.
                        if (!TextUtils.equals("0000", jsonObject.optString("code"))) {
                            callback.onResult(0, "get cloud archive fail, reason：unknow", requestKeys, "{}");
                            return ;
                        }
                        // data may be null. batchDownloadFiles then finds no URL for any key, so
                        // keys a and b finish at once with {"a":"","b":""} and code 1.
                        JSONObject data = jsonObject.optJSONObject("data");
                        //拿到 k-v 后，直接下载对应文件内容并返回 JSON 对象
                        batchDownloadFiles(requestKeys, keyList, data, callback);
                        return ;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    callback.onResult(0, "get cloud archive fail, reason：server interface fail", requestKeys, "{}");
                    return ;
                }
                callback.onResult(0, "get cloud archive fail, reason：unknow", requestKeys, "{}");
                return ;
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onResult(0, "get cloud archive fail, reason：server interface fail", requestKeys, "{}");
                log("batch get cloud archive fail ：" + error.getMessage());
            }
        }
        ) {
            @Override
            public String getBizName() {
                return HostConstants.FENRIREX.getBizName();
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params1 = new HashMap<>();
                // Serializes with the shared JsonUtils.GSON instance; the other three requests
                // create a new Gson here.
                Gson gson = JsonUtils.GSON;
                String json = gson.toJson(params);
                params1.put("", "1.1");
                params1.put("ENCODE_DATA", ChannelUtil.getEncodeData(UserAppEnv.getAppEnv().jniCall("3", json)));
                log("batch get cloud archive params = ：" + json);
                return params1;
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                String result = null;
                try {
                    result = new String(response.data, "utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                return Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
            }

            @Override
            protected boolean useFrameworkEncryption() {
                return true;
            }
        };
        // Uses the same setting as the file downloads, whose comment says callbacks run on a
        // worker thread. batchDownloadFiles guards its shared counters with a lock.
        request.setCallbackOnThread(true);
        requestQueue.add(request);
    }

    /**
     * 判断 batch 接口支持的三种入参格式，并转换为去重后的 key 集合。
     * 支持：JSON 对象、JSON 数组、逗号分隔字符串。
     * JSON key-value 中的 key 用于拉取与下载文件，因此这里只取 key。
     */
    private static List<String> parseKeys(String keys) {
        // Null or empty input gives an empty list, which batchGetFenriRex turns into an immediate
        // failure.
        List<String> result = new ArrayList<>();
        if (keys == null || keys.isEmpty()) {
            return result;
        }

        // Trimming first lets input with leading spaces, such as '  ["a"]', still be recognized as
        // JSON.
        String text = keys.trim();
        try {
            // Reads each element with optString, so [1,"a"," a "] gives ["1","a"]: the padded
            // duplicate is trimmed and dropped.
            if (text.startsWith("[")) {
                JSONArray jsonArray = new JSONArray(text);
                for (int i = 0; i < jsonArray.length(); i++) {
                    addKeyIfAbsent(result, jsonArray.optString(i));
                }
                return result;
            }

            // Only the names of a JSON object are used and its values are ignored, so
            // {"x":1,"y":2} gives x and y.
            if (text.startsWith("{")) {
                JSONObject jsonObject = new JSONObject(text);
                Iterator<String> iterator = jsonObject.keys();
                while (iterator.hasNext()) {
                    addKeyIfAbsent(result, iterator.next());
                }
                return result;
            }
        } catch (Exception e) {
            // Malformed JSON falls through to the comma split. For example, "[a,b" fails to parse
            // as an array and becomes "[a" and "b".
            e.printStackTrace();
        }

        // Plain comma list: "a, b,,a" gives [a, b], because blanks and repeats are dropped by
        // addKeyIfAbsent.
        String[] parts = text.split(",");
        for (String part : parts) {
            addKeyIfAbsent(result, part);
        }
        return result;
    }

    /**
     * 添加非空且不重复的 key。
     */
    private static void addKeyIfAbsent(List<String> result, String key) {
        // Trims each candidate and skips null, blank and already-present keys. Keys keep the order
        // in which they were first seen.
        if (key == null) {
            return;
        }
        String trimKey = key.trim();
        if (trimKey.isEmpty() || result.contains(trimKey)) {
            return;
        }
        result.add(trimKey);
    }

    /**
     * Writes every log line of this class under the "FenriRexHelper" tag.
     */
    private static void logMessage(String message) {
        LogUtils.log("FenriRexHelper", message);
    }

    /**
     * 根据 key + downloadUrl 下载对应的文件内容。
     * 成功时回调 data 为文件内容（UTF-8 解码并 URL 解码后的字符串），失败时回调 code=0 且 data 为空。
     */
    private static void downloadArchiveFile(final String key, final String fileUrl, final DataCallback callback) {
        // Fetches one archive file by GET from the given URL and reports it through the
        // DataCallback under the given key. It serves both the single fetch and each entry of a
        // batch fetch.
        RequestQueue requestQueue = VolleySingleton.getInstance(UserAppHelper.getApplication()).getRequestQueue();

        // 使用 byte[] 接收响应
        Request<byte[]> fileRequest = new Request<byte[]>(Request.Method.GET, "" + fileUrl, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The status stays 0 when Volley gives no network response, for example on a
                // timeout. It is only logged, and the caller just sees code 0 with empty data.
                int statusCode = 0;
                if (error != null && error.networkResponse != null) {
                    statusCode = error.networkResponse.statusCode;
                }
                callback.onResult(0, "get cloud archive fail, reason：download file fail", key, "");
                log("download file fail ：status code ：" + statusCode);
            }
        }) {
            @Override
            protected void deliverResponse(byte[] response) {
                try {
                    String fileContent = new String(response, "utf-8");
                    try {
                        // Reverses the URL encoding applied by uploadFenriRex. If the text has a
                        // malformed escape such as "%zz", URLDecoder throws, and the undecoded
                        // text is still delivered with code 1.
                        fileContent = URLDecoder.decode(fileContent, "UTF-8");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    log("download file content：" + fileContent);
                    callback.onResult(1, "get cloud archive success", key, fileContent);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    // Reached only if the platform cannot decode UTF-8. It reports the same
                    // failure as a network error.
                    callback.onResult(0, "get cloud archive fail, reason：download file fail", key, "");
                }
            }

            @Override
            public String getBizName() {
                // Uses HostConstants.CDN_ARCHIVE, where the service calls use
                // HostConstants.FENRIREX.
                return HostConstants.CDN_ARCHIVE.getBizName();
            }

            @Override
            protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
                // Keeps the raw bytes; deliverResponse turns them into text.
                return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
            }
        };
        //让回调运行在子线程
        fileRequest.setCallbackOnThread(true);
        requestQueue.add(fileRequest);
    }

    /**
     * 批量下载云存档文件，汇总各 key 的文件内容。
     */
    private static void batchDownloadFiles(final String keysText, final List<String> keyList, final JSONObject downloadUrlMap, final DataCallback callback) {
        // totalCount is positive, because batchGetFenriRex returns early on an empty list. The
        // lock guards resultData, finishCount and finished, which the loop and each download
        // callback share.
        final int totalCount = keyList.size();
        final Object lock = new Object();
        // One-element arrays are used as mutable holders, because the anonymous callback may only
        // capture effectively final locals.
        final int[] finishCount = new int[]{0};
        final boolean[] finished = new boolean[]{false};
        final JSONObject resultData = new JSONObject();

        for (final String fileKey : keyList) {
            synchronized (lock) {
                // If a download callback has already ended the batch with a failure while this
                // loop is still running, the loop stops queuing further downloads.
                if (finished[0]) {
                    return;
                }
            }

            String fileUrl = "";
            if (downloadUrlMap != null) {
                // optString returns "" for a missing name, so a key that has no URL in the
                // response counts as having no URL.
                fileUrl = downloadUrlMap.optString(fileKey);
            }

            // A key without a URL is stored as "" and counted as finished straight away, without
            // any request.
            if (TextUtils.isEmpty(fileUrl)) {
                synchronized (lock) {
                    try {
                        resultData.put(fileKey, "");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    finishCount[0]++;
                    // The batch can complete here when the last keys lack URLs. For example, with
                    // keys a and b both missing, the second pass reaches 2 == 2 and reports
                    // {"a":"","b":""}.
                    if (finishCount[0] == totalCount && !finished[0]) {
                        finished[0] = true;
                        callback.onResult(1, "get cloud archive success", keysText, resultData.toString());
                    }
                }
                continue;
            }

            // downloadArchiveFile passes fileKey back as key, so each result is stored under the
            // name it was requested by.
            downloadArchiveFile(fileKey, fileUrl, new DataCallback() {
                @Override
                public void onResult(int code, String message, String key, String data) {
                    synchronized (lock) {
                        // After success or the first failure, finished is true, and any results
                        // that arrive later are dropped.
                        if (finished[0]) {
                            return;
                        }
                        // The first failed download ends the batch with code 0 and the entries
                        // gathered so far. For example, if a succeeds and b fails, data is
                        // {"a":"..."}.
                        if (code != 1) {
                            finished[0] = true;
                            log("batch download file fail, key = " + key + ", stop waiting others");
                            callback.onResult(0, "get cloud archive fail, reason：download file fail", keysText, resultData.toString());
                            return;
                        }
                        try {
                            // A null file text is stored as "", so every finished key appears in
                            // the result object.
                            resultData.put(key, data == null ? "" : data);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        finishCount[0]++;
                        // Reports success once every key is counted. With 3 keys, the callback
                        // that raises finishCount from 2 to 3 sends the full object.
                        if (finishCount[0] == totalCount) {
                            finished[0] = true;
                            callback.onResult(1, "get cloud archive success", keysText, resultData.toString());
                        }
                    }
                }
            });
        }
    }

    /**
     * code is 1 for success and 0 for failure, and key echoes the keys passed to deleteFenriRex or
     * uploadFenriRex.
     */
    public interface ResultCallback {
        /**
         * 只需要返回是否成功和错误描述信息即可
         */
        void onResult(int code, String message, String key);
    }

    /**
     * code is 1 for success and 0 for failure. For a single fetch, data is the file text, or ""
     * when the archive is empty or the fetch failed. For a batch, data is a JSON object mapping
     * each key to its text, or "{}" on early failure.
     */
    public interface DataCallback {
        /**
         * 只需要返回是否成功和错误描述信息即可
         */
        void onResult(int code, String message, String key, String data);
    }

}
