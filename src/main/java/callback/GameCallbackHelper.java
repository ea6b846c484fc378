/*
 * Turns event reports from the rest of the app into numbered callbacks for a game layer. Each
 * public on... method writes a log line, copies its arguments into a new string-keyed map under
 * fixed key names, and passes the map with a numeric string id to the abstract sendCallback; five
 * methods instead pass a list of string maps to sendListCallback. getInstance picks the subclass
 * once and, on every call, refreshes the shared static appType that log prefixes and onLogin
 * reads. A few events send a null map, and ids 50 and 67 are each used by two methods with
 * different payloads. Delivery and the state, count and code accessors are left to subclasses.
 */
package callback;

import com.common.common.AppType;
import com.common.common.UserApp;
import com.common.common.utils.LogUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Subclasses own delivery: sendCallback must accept a null map, because ids 87, 88, 93 and 102
 * send none, and it must accept any id string used below, including the shared ids 50 and 67.
 */
public abstract class GameCallbackHelper {
    /**
     * volatile makes the double-checked locking in getInstance hand other threads a fully built
     * helper rather than a half-initialised reference. Nothing in this class resets it once it is
     * set.
     */
    protected static volatile GameCallbackHelper instance;
    /**
     * Shared by every instance. It is "Undefined" until getInstance first runs, and each
     * getInstance call overwrites it with UserApp.getAppType(). So log prefixes and onLogin's code
     * mapping follow the latest value, not the value in force when the helper was built.
     */
    private static String appType = "Undefined";
    private static String logTag = "COM-GameCallbackHelper";

    /**
     * Protected, so only subclasses can construct a helper; getInstance is the route this class
     * uses.
     */
    protected GameCallbackHelper() {}

    /**
     * appType is refreshed before the null check on every call, but the subclass is chosen only by
     * the first call that finds instance null. C_GAME_APP yields CGameCallbackHelper and any other
     * value, including null, yields DefaultGameCallbackHelper. A later change of app type alters
     * logging and onLogin but never swaps the instance.
     */
    public static GameCallbackHelper getInstance() {
        appType = UserApp.getAppType();
        if (instance == null) {
            synchronized (GameCallbackHelper.class) {
                // The second check inside the lock stops two threads that both saw null outside it
                // from each creating a helper and overwriting the other's.
                if (instance == null) {
                    if (AppType.C_GAME_APP.equals(appType)) {
                        instance = new CGameCallbackHelper();
                    } else {
                        instance = new DefaultGameCallbackHelper();
                    }
                }
            }
        }
        return instance;
    }

    // 选择的文件路径(81)
    public void onFileSelected(String filePath) {
        log("serverFileSelectorCallBack(81)");
        // The number given to each HashMap here is only an initial sizing hint. It never limits
        // how many keys the callback carries.
        HashMap<String, Object> params = new HashMap<>(2);
        params.put("path", filePath);
        sendCallback("81", params);
    }

    /**
     * Flattens the top level of a JSON object into a new mutable map. Null or empty input returns
     * an empty map without parsing. Values keep their org.json types: {"a":1,"b":{"c":2}} gives
     * a→1 and b→a JSONObject, and a JSON null comes back as JSONObject.NULL, not Java null.
     * Malformed text throws in the JSONObject constructor, is printed, and an empty map is
     * returned, so callers never see the exception.
     */
    protected Map<String, Object> parseJsonToMap(String valueJson) {
        Map<String, Object> result = new HashMap<>();
        if (valueJson == null || valueJson.isEmpty()) {
            return result;
        }
        try {
            JSONObject jsonObject = new JSONObject(valueJson);
            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = jsonObject.opt(key); // 使用 opt 避免异常
                result.put(key, value);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * status travels under "code" and tips under "msg", beside requestType; all three are sent
     * even when tips is null.
     */
    public void onGdprInAppResult(int requestType, int status, String tips) {
        log("showGDPRInAppCallback(96)---requestType:" + requestType + ",code:" + status + ",msg:" + tips);
        HashMap<String, Object> params = new HashMap<>(4);
        params.put("requestType", requestType);
        params.put("code", status);
        params.put("msg", tips);
        sendCallback("96", params);
    }

    public void onImagePermissionResult(boolean result) {
        log("图片相册和拍照获取成功的回调(44)" + ", permission:" + result);
        HashMap<String, Object> params = new HashMap<>(2);
        params.put("permission", result);
        sendCallback("44", params);
    }

    /**
     * The list goes to sendListCallback unchanged, with no map wrapper. The same shape is used for
     * ids 27, 28, 30 and 31.
     */
    public void onRestoreStatic(List<Map<String, String>> values) {
        log("startRestoreStaticCallback(26)");
        sendListCallback("26", values);
    }

    /**
     * The ad type is sent under "adzType" and the ecpm as a boxed Double under "ecpm".
     */
    public void onAdEcpm(int adType, double ecpmValue) {
        log("adECPMCallBack(69)" + ", adzType:" + adType + " ecpm:" + ecpmValue);
        HashMap<String, Object> params = new HashMap<>(4);
        params.put("adzType", adType);
        params.put("ecpm", ecpmValue);
        sendCallback("69", params);
    }

    /**
     * cloudKey is sent under "key" next to the status code, matching the key name that
     * onLoginGetUserData uses for id 14.
     */
    public void onLoginUploadUserData(int statusCode, String cloudKey) {
        log("loginUploadUserDataCallback(13)" + ", code:" + statusCode + ",key:" + cloudKey);
        HashMap<String, Object> params = new HashMap<>(4);
        params.put("code", statusCode);
        params.put("key", cloudKey);
        sendCallback("13", params);
    }

    /**
     * bannerIndex is sent under "adzType", the same key that onAdEcpm uses for its ad type.
     */
    public void onAdsClick2(int bannerIndex) {
        log("onAdsClick(71)" + "---adzType: " + bannerIndex);
        HashMap<String, Object> params = new HashMap<>(2);
        params.put("adzType", bannerIndex);
        sendCallback("71", params);
    }

    public void onFeedbackOver(String tag) {
        log("feedbackOverCallback(92) tag:" + tag);
        HashMap<String, Object> params = new HashMap<>(2);
        params.put("tag", tag);
        sendCallback("92", params);
    }

    /**
     * Still sends id 20 with the id under "result", so receivers of 20 keep working while callers
     * move away from it.
     */
    @Deprecated
    public void onNeedCertification(int id) {
        log("needCertificationCallback(20)" + "---result:" + id);
        HashMap<String, Object> params = new HashMap<>(2);
        params.put("result", id);
        sendCallback("20", params);
    }

    public void onCheckThirdSensitiveInfo(String json) {
        log("checkThirdSensitiveInfoCallback(60)" + "---result:" + json);
        HashMap<String, Object> params = new HashMap<>(2);
        params.put("result", json);
        sendCallback("60", params);
    }


    /**
     * Sends code, state and json under "code", "status" and "result". onCancelAccount (id 16) uses
     * the same three keys in the same argument order.
     */
    public void onCancelAccountStatus(int code, int state, String json) {
        log("getCancelAccountStatusCallback(15)" + "---code:" + code + ",status:" + state + ",result:" + json);
        HashMap<String, Object> params = new HashMap<>(4);
        params.put("code", code);
        params.put("status", state);
        params.put("result", json);
        sendCallback("15", params);
    }

    /**
     * Six values go out under the keys ordrID, ordrStatus, resMsg, platOrderID, finishDate and
     * receipt. localOrderId lands under "platOrderID", and timestamp is sent as a Long under
     * "finishDate".
     */
    public void onTrackPlatPayResult(String orderId, String code, String json, String localOrderId, long timestamp, String raw) {
        log("trackPlatPayResultToServer(33)" + "---ordrID:" + orderId + ",orderStatus:" + code + ",resMsg:" + json + ",platOrderID:" + localOrderId + ",finishDate:" + timestamp + ",receipt:" + raw);
        HashMap<String, Object> params = new HashMap<>(8);
        params.put("ordrID", orderId);
        params.put("ordrStatus", code);
        params.put("resMsg", json);
        params.put("platOrderID", localOrderId);
        params.put("finishDate", timestamp);
        params.put("receipt", raw);
        sendCallback("33", params);
    }

    public void onWatchConnectInit(int state) {
        log("initWatchConnect(107)");
        HashMap<String, Object> params = new HashMap<>(2);
        params.put("state", state);
        sendCallback("107", params);
    }

    /**
     * "code" is fixed at 1 because this method has no failure branch. The uatt string is passed
     * unchanged under "value".
     */
    public void onUattResult(String uatt) {
        log("uattCallBack(106)");
        HashMap<String, Object> params = new HashMap<>(4);
        params.put("code", 1);
        params.put("value", uatt);
        sendCallback("106", params);
    }

    /**
     * Uses a default-sized map. It carries the integer code and the message text under "code" and
     * "message".
     */
    public void onGameServiceSignIn(int code, String message) {
        log("gameServiceSignInCallback(118)" + "---code:" + code + "---message:" + message);
        HashMap<String, Object> params = new HashMap<>();
        params.put("code", code);
        params.put("message", message);
        sendCallback("118", params);
    }

    /**
     * The code sent depends on the shared appType. For U3D_GAME_APP or GO_DOT_GAME_APP it passes
     * unchanged; for any other value, including the initial "Undefined", -1 becomes 0. Example:
     * loginCode -1 sends 0 for a default app but -1 for U3D, while loginCode 2 sends 2 for both.
     */
    public void onLogin(int loginCode, String message) {
        log("loginCallback(11) 游戏登入回调" + ", code:" + loginCode + ",userInfo:" + message);
        HashMap<String, Object> params = new HashMap<>(4);
        if (AppType.U3D_GAME_APP.equals(appType) || (AppType.GO_DOT_GAME_APP.equals(appType))) {
            params.put("code", loginCode);
        } else {
            params.put("code", loginCode == -1 ? 0 : loginCode);
        }
        params.put("userInfo", message);
        sendCallback("11", params);
    }

    /**
     * assetPackName is sent under "moduleName" and rawAssetsPath under "assetPath". The schedule
     * (76) and fail (78) methods use the same "moduleName" key for the pack.
     */
    public void onGoogleAssetDownloadSuccess(String assetPackName, String rawAssetsPath) {
        log("downloadGoogleAssetSuccessCallBack(77)");
        HashMap<String, Object> params = new HashMap<>(4);
        params.put("moduleName", assetPackName);
        params.put("assetPath", rawAssetsPath);
        sendCallback("77", params);
    }

    public void onGameOverBigAds(int adResult) {
        log("requestGameOverBigAdsCallback(70)" + ",result:" + adResult);
        HashMap<String, Object> params = new HashMap<>(2);
        params.put("result", adResult);
        sendCallback("70", params);
    }

    /**
     * errorCode goes under "code", data under "msg" and appId under "keys".
     */
    public void onDeleteFenriRex(int errorCode, String data, String appId) {
        log("deleteFenriRexCallback(51)");
        HashMap<String, Object> params = new HashMap<>(4);
        params.put("code", errorCode);
        params.put("msg", data);
        params.put("keys", appId);
        sendCallback("51", params);
    }

    /**
     * Ids 34, 35, 36 and 37 share one shape: an int under "code" and the result text under
     * "result".
     */
    public void onRanklistQueryRankList(int code, String content) {
        log("ranklistQueryRankListCallback(37)" + ", code:" + code + ",result:" + content);
        HashMap<String, Object> params = new HashMap<>(4);
        params.put("code", code);
        params.put("result", content);
        sendCallback("37", params);
    }

    public void onRewardVideoButtonState(int state) {
        log("设置激励视频按钮状态(66)" + ", status:" + state);
        HashMap<String, Object> params = new HashMap<>(2);
        params.put("status", state);
        sendCallback("66", params);
    }

    public void onQrCodeResult(String code) {
        log("获取二维码的回调(42)" + ", path:" + code);
        HashMap<String, Object> params = new HashMap<>(2);
        params.put("path", code);
        sendCallback("42", params);
    }

    /**
     * loginResult is sent under "type" and loginCode under "serverCode", as listed in the log
     * line.
     */
    public void onServerLoginResult(int loginResult, String loginCode) {
        log("serverLoginResultCallBack(1)" + "---type:" + loginResult + " serverCode:" + loginCode);
        HashMap<String, Object> callbackParams = new HashMap<>(4);
        callbackParams.put("type", loginResult);
        callbackParams.put("serverCode", loginCode);
        sendCallback("1", callbackParams);
    }

    public void onCheckCertificationed(int result) {
        log("checkCertificationedCallback(22)" + "---result:" + result);
        HashMap<String, Object> params = new HashMap<>(2);
        params.put("result", result);
        sendCallback("22", params);
    }

    public void onSetWallpaperResult(boolean result) {
        log("setWallpaperForResult(95)" + "---result:" + result);
        HashMap<String, Object> params = new HashMap<>(2);
        params.put("result", result);
        sendCallback("95", params);
    }

    public void onCertification(int status) {
        log("certificationCallback(21)" + "---result:" + status);
        HashMap<String, Object> params = new HashMap<>(2);
        params.put("result", status);
        sendCallback("21", params);
    }

    /**
     * Both byte counts go out as Longs. Working out progress is left to the receiver: 500 of 2000
     * bytes sends totalSize 2000 and downloadSize 500, which the receiver reads as 25%.
     */
    public void onGoogleAssetDownloadSchedule(String assetPackName, long totalBytesToDownload, long bytesDownloaded) {
        log("downloadGoogleAssetScheduleCallBack(76)");
        HashMap<String, Object> params = new HashMap<>(4);
        params.put("moduleName", assetPackName);
        params.put("totalSize", totalBytesToDownload);
        params.put("downloadSize", bytesDownloaded);
        sendCallback("76", params);
    }

    /**
     * Sends an empty map rather than null, unlike the foreground, background, keyboard and
     * log-upload events.
     */
    public void onInterstitialClosed() {
        log("插屏广告关闭回调 showInterstitialCloseCallback(65)");
        HashMap<String, Object> params = new HashMap<>(2);
        sendCallback("65", params);
    }

    public void onLoginGetUserInfo(String userInfo) {
        log("loginGetUserInfoCallback(17)" + "---userInfo:" + userInfo);
        HashMap<String, Object> params = new HashMap<>(2);
        params.put("userInfo", userInfo);
        sendCallback("17", params);
    }

    public void onAfterShareApp(int iPlatformType) {
        log("afterShareApp(84)，platType：" + iPlatformType);
        HashMap<String, Object> params = new HashMap<>(2);
        params.put("platType", iPlatformType);
        sendCallback("84", params);
    }

    /**
     * isError is sent under "type" and selectionType under "result".
     */
    public void onPhotoAlbumResult(int isError, int selectionType) {
        log("图片相册和拍照获取成功的回调(39)" + ", type:" + isError + "result:" + selectionType);
        HashMap<String, Object> params = new HashMap<>(4);
        params.put("type", isError);
        params.put("result", selectionType);
        sendCallback("39", params);
    }

    /**
     * Ids 111, 112 and 114 share this shape: a single int result under "code".
     */
    public void onSendMessageToWatchResult(int code) {
        log("sendMessageToWatchSendResultCallBack(111)");
        HashMap<String, Object> params = new HashMap<>(2);
        params.put("code", code);
        sendCallback("111", params);
    }

    public void onRedeemGetCode(String code, String result) {
        log("redeemGetCodeCallback(56)" + "---code:" + code + ",msg:" + result);
        HashMap<String, Object> params = new HashMap<>(4);
        params.put("code", code);
        params.put("msg", result);
        sendCallback("56", params);
    }

    /**
     * Every line is prefixed with the current static appType. Lines written before the first
     * getInstance call show "Undefined".
     */
    protected void log(String msg) {
        LogUtils.log(logTag, appType + " " + msg);
    }

    /**
     * The failed-orders list is forwarded to sendListCallback as given, in the same way as the
     * other order lists.
     */
    public void onFailedOrdersByPlatResult(List<Map<String, String>> failedOrders) {
        log("getFailedOrdersByPlatCallback(27)");
        sendListCallback("27", failedOrders);
    }

    public void onOfferWallAdsReward(String tag, int rewardCount) {
        log("offerWallAdsRewardCallback(98)" + "---adsCode:" + tag + ",reward:" + rewardCount);
        HashMap<String, Object> params = new HashMap<>(4);
        params.put("adsCode", tag);
        params.put("reward", rewardCount);
        sendCallback("98", params);
    }

    public void onExchangeCodeVerify(String errorCode, String msg) {
        log("exchangeCodeVerifyCallback(53)" + "---code:" + errorCode + ",msg:" + msg);
        HashMap<String, Object> params = new HashMap<>(4);
        params.put("code", errorCode);
        params.put("msg", msg);
        sendCallback("53", params);
    }

    /**
     * Passes null, not an empty map. The sendCallback implementation must cope with a missing
     * payload.
     */
    public void onAppEnterBackground2() {
        log("onAppEnterBackground(88)");
        sendCallback("88", null);
    }

    /**
     * Keys follow the receiver's names rather than the parameter names: productId goes under
     * "pProductID", status under "iStatue" and message under "expiresDate".
     */
    public void onSubscriptionResult(String productId, int status, String message) {
        log("getSubscriptionResultCallBack(29), pProductID:" + productId + ",iStatue:" + status + ",expiresDate:" + message);
        HashMap<String, Object> params = new HashMap<>(4);
        params.put("pProductID", productId);
        params.put("iStatue", status);
        params.put("expiresDate", message);
        sendCallback("29", params);
    }

    public void onSendFileToWatchResult(int code) {
        log("sendFileToWatchSendResultCallBack(112)");
        HashMap<String, Object> params = new HashMap<>(2);
        params.put("code", code);
        sendCallback("112", params);
    }

    public void onGameServiceGetUserInfo(int code, String userInfo) {
        log("gameServiceGetUserInfoCallback(38)---code:" + code + ",userInfo:" + userInfo);
        HashMap<String, Object> params = new HashMap<>(4);
        params.put("code", code);
        params.put("userInfo", userInfo);
        sendCallback("38", params);
    }

    /**
     * Seven fields are sent, with latitude and longitude boxed as Doubles under "lat" and "lng".
     * The district is sent under "subLocality" and the region under "state".
     */
    public void onLocation(int code, String countryCode, String region, String city,
                           String district, double latitude, double longitude) {
        log("locationCallback(63), code:" + code + ",country:" + countryCode + ",state:" + region +
                ",city:" + city + ",subLocality:" + district + ",lat:" + latitude + ",lng:" + longitude);
        HashMap<String, Object> params = new HashMap<>(16);
        params.put("code", code);
        params.put("country", countryCode);
        params.put("state", region);
        params.put("city", city);
        params.put("subLocality", district);
        params.put("lat", latitude);
        params.put("lng", longitude);
        sendCallback("63", params);
    }

    public void onExchangeCodeConfirm(String code, String result) {
        log("exchangeCodeConfirmCallback(54)" + "---code:" + code + ",msg:" + result);
        HashMap<String, Object> params = new HashMap<>(4);
        params.put("code", code);
        params.put("msg", result);
        sendCallback("54", params);
    }

    /**
     * ckey is sent under "key" and cinfo under "info" beside the code.
     */
    public void onLoginGetUserData(int code, String ckey, String cinfo) {
        log("loginGetUserDataCallback(14), code:" + code + ",key:" + ckey + ",info:" + cinfo);
        HashMap<String, Object> params = new HashMap<>(4);
        params.put("code", code);
        params.put("key", ckey);
        params.put("info", cinfo);
        sendCallback("14", params);
    }

    /**
     * isState is sent under "code" and the second int under "status", in the same order as
     * onCancelAccountStatus.
     */
    public void onCancelAccount(int isState, int code, String json) {
        log("cancelAccountCallback(16)---code:" + isState + ",status:" + code + ",result:" + json);
        HashMap<String, Object> params = new HashMap<>(4);
        params.put("code", isState);
        params.put("status", code);
        params.put("result", json);
        sendCallback("16", params);
    }

    /**
     * orderId is sent under "orderID" and fromIso under "errorMsg".
     */
    public void onExternalPurchaseSuccess(String orderId, String fromIso) {
        log("onExternalPurchaseSuccessCallBack(117)");
        HashMap<String, Object> params = new HashMap<>(2);
        params.put("orderID", orderId);
        params.put("errorMsg", fromIso);
        sendCallback("117", params);
    }

    /**
     * Shares id 50 with onPullFenriRex but sends a different payload: "keys" instead of "key",
     * "value" as a map parsed from oldValue with the raw string kept under "valueJson", and
     * newValue under "mark". A bad or empty oldValue still sends an empty map for "value".
     */
    public void onPullFenriRexBatch(int statusCode, String statusMessage, String key, String oldValue, String newValue) {
        log("pullFenriRexBatchCallback(50)");
        HashMap<String, Object> params = new HashMap<>();
        params.put("code", statusCode);
        params.put("msg", statusMessage);
        params.put("keys", key);
        params.put("value", parseJsonToMap(oldValue));
        params.put("valueJson", oldValue);
        params.put("mark", newValue);
        sendCallback("50", params);
    }

    public void onGoogleAssetDownloadFail(String assetPackName, int error) {
        log("downloadGoogleAssetFailCallBack(78)");
        HashMap<String, Object> params = new HashMap<>();
        params.put("moduleName", assetPackName);
        params.put("errorCode", error);
        sendCallback("78", params);
    }

    /**
     * status is sent under "code", zipPath under "info" and extractPath under "mark". Only
     * extractPath appears in the log.
     */
    public void onUnZipPathToPath(int status, String zipPath, String extractPath) {
        log("unZipPathToPathCallback(90), mark: " + extractPath);
        HashMap<String, Object> params = new HashMap<>(4);
        params.put("code", status);
        params.put("info", zipPath);
        params.put("mark", extractPath);
        sendCallback("90", params);
    }

    /**
     * newState is sent under "state" and oldState under "showCloseBtn".
     */
    public void onUpgradeState(int newState, int oldState) {
        log("upgradeStateCallback(126), state:" + newState + " showCloseBtn:" + oldState);
        HashMap<String, Object> params = new HashMap<>(2);
        params.put("state", newState);
        params.put("showCloseBtn", oldState);
        sendCallback("126", params);
    }

    public void onRanklistAddRankData(int code, String data) {
        log("ranklistAddRankDataCallback(35)" + ", code:" + code + ",result:" + data);
        HashMap<String, Object> params = new HashMap<>(4);
        params.put("code", code);
        params.put("result", data);
        sendCallback("35", params);
    }

    public void onOnlineIsoCountryCode(String code) {
        log("OnlineIsoCountryCodeCallback(61)" + "---result:" + code);
        HashMap<String, Object> params = new HashMap<>(2);
        params.put("result", code);
        sendCallback("61", params);
    }

    /**
     * Sends the single key under "key". The batch pull and the delete method use "keys" instead.
     */
    public void onUploadFenriRex(int errorCode, String message, String key) {
        log("uploadFenriRexCallback(49)");
        HashMap<String, Object> params = new HashMap<>(4);
        params.put("code", errorCode);
        params.put("msg", message);
        params.put("key", key);
        sendCallback("49", params);
    }

    public void onRanklistQueryRank(int code, String result) {
        log("ranklistQueryRankCallback(34)" + ", code:" + code + ",result:" + result);
        HashMap<String, Object> params = new HashMap<>(4);
        params.put("code", code);
        params.put("result", result);
        sendCallback("34", params);
    }

    public void onRecordAudioPermissionResult(boolean result) {
        log("requestRecordAudioPermissionCallback(119)" + ", success:" + result);
        HashMap<String, Object> params = new HashMap<>(2);
        params.put("result", result);
        sendCallback("119", params);
    }

    /**
     * A null attError becomes "", so the receiver always gets a string under "info". The status is
     * sent under "state".
     */
    public void onLocAttInfo(int attStatus, String attError) {
        log("locAttInfoCallBack(130)");
        HashMap<String, Object> params = new HashMap<>(4);
        params.put("state", attStatus);
        params.put("info", attError == null ? "" : attError);
        sendCallback("130", params);
    }

    public void onRanklistQueryUserRankList(int code, String result) {
        log("ranklistQueryUserRankListCallback(36)" + ", code:" + code + ",result:" + result);
        HashMap<String, Object> params = new HashMap<>(4);
        params.put("code", code);
        params.put("result", result);
        sendCallback("36", params);
    }

    public void onRedeemOffCode(String code, String result) {
        log("redeemOffCodeCallback(58)" + "---code:" + code + ",msg:" + result);
        HashMap<String, Object> params = new HashMap<>(4);
        params.put("code", code);
        params.put("msg", result);
        sendCallback("58", params);
    }

    public void onAdValue(String adSource, double revenue, HashMap<String, Object> params) {
        log("adValueCallBack(68)" + ", adzCode:" + adSource + " revenue:" + revenue + " gameParam:" + params);
        HashMap<String, Object> callbackParams = new HashMap<>(4);
        callbackParams.put("adzCode", adSource);
        callbackParams.put("revenue", revenue);
        sendCallback("68", callbackParams);
    }

    public void onRedeemVerifyCode(String code, String message) {
        log("redeemVerifyCodeCallback(57)" + "---code:" + code + ",msg:" + message);
        HashMap<String, Object> params = new HashMap<>(4);
        params.put("code", code);
        params.put("msg", message);
        sendCallback("57", params);
    }

    /**
     * Shares id 67 with onVideoPlayResultWithTime. This variant sends no "actionTime", so
     * receivers of 67 must allow that key to be absent.
     */
    public void onVideoPlayFlag(int videoFlag, int result) {
        log("视频播放回调(67), videoFlag:" + videoFlag + ",result:" + result);
        HashMap<String, Object> params = new HashMap<>(2);
        params.put("videoFlag", videoFlag);
        params.put("result", result);
        sendCallback("67", params);
    }

    public void onLocationInEeaOrUnknown(boolean result) {
        log("isRequestLocationInEeaOrUnknownCallback(91)，result：" + result);
        HashMap<String, Object> params = new HashMap<>(2);
        params.put("result", result);
        sendCallback("91", params);
    }

    /**
     * The caller's map is forwarded directly, not copied. Later changes the caller makes to it, or
     * a null map, reach sendCallback as they are.
     */
    public void onGameAdsConfigSet(HashMap<String, Object> params) {
        log(" setGameAdsConfig(72) gameAdsConfig " + params);
        sendCallback("72", params);
    }

    public void onReceiveMessageFromWatch(String message) {
        log("receiveMessageFromWatchCallBack(108)");
        HashMap<String, Object> params = new HashMap<>(2);
        params.put("msg", message);
        sendCallback("108", params);
    }

    public void onReceiveFileFromWatch(String filePath) {
        log("receiveFileFromWatchCallBack(109)");
        HashMap<String, Object> params = new HashMap<>(2);
        params.put("filePath", filePath);
        sendCallback("109", params);
    }

    public void onOfferWallAdsPageClosed(String adsCode) {
        log("closedOfferWallAdsPageCallback(97)" + "---adsCode:" + adsCode);
        HashMap<String, Object> params = new HashMap<>(2);
        params.put("adsCode", adsCode);
        sendCallback("97", params);
    }

    /**
     * Same id and keys as onVideoPlayFlag, plus actionTime as a Long.
     */
    public void onVideoPlayResultWithTime(int videoFlag, int result, long actionTime) {
        log("视频播放回调(67), videoFlag:" + videoFlag + ",result:" + result);
        HashMap<String, Object> params = new HashMap<>(4);
        params.put("videoFlag", videoFlag);
        params.put("result", result);
        params.put("actionTime", actionTime);
        sendCallback("67", params);
    }

    public void onFixOrdersByPlatResult(List<Map<String, String>> fixOrders) {
        log("getFixOrdersByPlatCallback(28)");
        sendListCallback("28", fixOrders);
    }

    /**
     * The simple form of id 50: the raw value string goes under "value" and the key under "key".
     * The batch form reuses id 50 with a parsed map under "value".
     */
    public void onPullFenriRex(int code, String msg, String key, String value) {
        log("pullFenriRexCallback(50)");
        HashMap<String, Object> params = new HashMap<>(4);
        params.put("code", code);
        params.put("msg", msg);
        params.put("key", key);
        params.put("value", value);
        sendCallback("50", params);
    }

    /**
     * Both nulls are replaced by "", so "activityId" and "url" are always strings.
     */
    public void onAfInviteShortLink(String resultCode, String response) {
        log("afInviteShortLinkCallback(129), activityId:" + resultCode + " url:" + response);
        HashMap<String, Object> params = new HashMap<>(4);
        params.put("activityId", resultCode == null ? "" : resultCode);
        params.put("url", response == null ? "" : response);
        sendCallback("129", params);
    }

    public void onRedeemGetAllInfo(String code, String msg) {
        log("redeemGetAllInfoCallback(55)" + "---code:" + code + ",msg:" + msg);
        HashMap<String, Object> params = new HashMap<>(4);
        params.put("code", code);
        params.put("msg", msg);
        sendCallback("55", params);
    }

    public void onBackKeyBoard() {
        log("backKeyBoard(102)");
        sendCallback("102", null);
    }

    public void onPhotoAlbumPath(String imagePath) {
        log("图片相册和拍照获取成功的回调(43)" + ", path:" + imagePath);
        HashMap<String, Object> params = new HashMap<>(2);
        params.put("path", imagePath);
        sendCallback("43", params);
    }

    public void onCopyToSystemDcim(int status) {
        log("copy2SystemDCIMCallback(40)" + "---status:" + status);
        HashMap<String, Object> params = new HashMap<>(2);
        params.put("status", status);
        sendCallback("40", params);
    }

    /**
     * Forwards to the id 67 sender with result fixed at 0. For example, videoFlag 3 with
     * actionTime 1200 sends videoFlag 3, result 0 and actionTime 1200.
     */
    public void onVideoPlayTimeResult(int videoFlag, long actionTime) {
        onVideoPlayResultWithTime(videoFlag, 0, actionTime);
    }

    public void onQryGivenGiftResult(List<Map<String, String>> qryGivenGift) {
        log("getQryGivenGiftCallback(31)");
        sendListCallback("31", qryGivenGift);
    }

    public void onCancelFileToWatchResult(int code) {
        log("cancelFileToWatchCancelResultCallBack(114)");
        HashMap<String, Object> params = new HashMap<>(2);
        params.put("code", code);
        sendCallback("114", params);
    }

    public void onGameLogUploadSuccess() {
        log("gameLogUploadSusCallback(93)");
        sendCallback("93", null);
    }

    public void onRefundProductResult(List<Map<String, String>> refundProducts) {
        log("getRefundProductCallback(30)");
        sendListCallback("30", refundProducts);
    }

    /**
     * The size is sent as a Long under "progress".
     */
    public void onSendFileToWatchProgress(long size) {
        log("querySendFileToWatchProgress(113)");
        HashMap<String, Object> params = new HashMap<>(2);
        params.put("progress", size);
        sendCallback("113", params);
    }

    public void onOnlineParamLoadState(int code) {
        log("onlineParamLoadStateCallBack(83)，code：" + code);
        HashMap<String, Object> params = new HashMap<>(2);
        params.put("code", code);
        sendCallback("83", params);
    }

    public void onLoginAppServer(int code, String message) {
        log("loginAppServerCallback(12), code:" + code + ",userInfo:" + message);
        HashMap<String, Object> params = new HashMap<>(4);
        params.put("code", code);
        params.put("userInfo", message);
        sendCallback("12", params);
    }

    /**
     * actionTime is the wall-clock time in milliseconds when this method runs, not a time supplied
     * by the caller.
     */
    public void onInterstitialResult(int result) {
        log("插屏广告展示回调 showInterstitialResultCallback(64)---result:" + result);
        HashMap<String, Object> params = new HashMap<>(4);
        params.put("result", result);
        params.put("actionTime", System.currentTimeMillis());
        sendCallback("64", params);
    }

    /**
     * Goes out on id 52 with code, userId, key and info. This adds the user id to the fields that
     * id 14 carries.
     */
    public void onLoginGetUserDataByUser(int code, String userId, String key, String message) {
        log("loginGetUserDataCallback(52), code:" + code + ",userId:" + userId + ",key:" + key + ",info:" + message);
        HashMap<String, Object> params = new HashMap<>(8);
        params.put("code", code);
        params.put("userId", userId);
        params.put("key", key);
        params.put("info", message);
        sendCallback("52", params);
    }

    /**
     * loginCode is sent under "state" and authToken under "serverCode", both as strings.
     */
    public void onServerNoUiLogin(String loginCode, String authToken) {
        log("serverNoUiLoginCallBack(2) -- state:" + loginCode + " serverCode:" + authToken);
        HashMap<String, Object> params = new HashMap<>(4);
        params.put("state", loginCode);
        params.put("serverCode", authToken);
        sendCallback("2", params);
    }

    /**
     * Sends the new width and height as Integers under "width" and "height".
     */
    public void onScreenSizeChanged(int width, int height) {
        log("notifyScreenSizeChanged(86)");
        HashMap<String, Object> params = new HashMap<>(4);
        params.put("width", width);
        params.put("height", height);
        sendCallback("86", params);
    }

    public void onReceiveMessageConnectState(int state) {
        log("receiveMessageConnectStateCallBack(110)");
        HashMap<String, Object> params = new HashMap<>(2);
        params.put("state", state);
        sendCallback("110", params);
    }

    public void onAppEnterForeground2() {
        log("onAppEnterForeground(87)");
        sendCallback("87", null);
    }

    /**
     * Nothing in this class calls onAppInfo, onErrorCode, onOrderUpdate, getCodeFor,
     * getResultCode, onRequestSent, getState, setState, isAvailable or getCount. Their behaviour
     * is set entirely by each subclass.
     */
    public abstract void onAppInfo(String message);

    public abstract void onErrorCode(String orderId, int errorCode, String errorMessage);

    /**
     * code and message are both strings here, sent under "code" and "msg".
     */
    public void onLocationByIp(String code, String message) {
        log("locationByIpCallback(62)" + "---code:" + code + ",msg:" + message);
        HashMap<String, Object> params = new HashMap<>(4);
        params.put("code", code);
        params.put("msg", message);
        sendCallback("62", params);
    }

    public abstract void onOrderUpdate(String orderId, String orderStatus);

    public abstract int getCodeFor(int type);

    public abstract int getResultCode(int type, String value);

    public abstract void onRequestSent();

    public abstract int getState();

    /**
     * Every map-based event method ends here. The map may be null (ids 87, 88, 93, 102) or
     * supplied by the caller (id 72), and ids 50 and 67 arrive with differing key sets.
     */
    protected abstract void sendCallback(String callbackId, HashMap<String, Object> params);

    public abstract boolean isAvailable();

    public abstract void setState(int state);

    public abstract int getCount();

    /**
     * Receives the lists for ids 26, 27, 28, 30 and 31 exactly as the callers pass them, so a null
     * or empty list also reaches the implementation.
     */
    protected abstract void sendListCallback(String callbackId, List<Map<String, String>> data);
}
