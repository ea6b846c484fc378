/*
 * Sends analytics events and user properties to Firebase Analytics, and reports the app instance
 * id once per app version name. initializeApp sets up the FirebaseApp once, guarded by the
 * initialized flag. initAnalytics creates the FirebaseAnalytics handle that event logging, user
 * properties and the instance id fetch all depend on. onEventMap turns a map into a Bundle and
 * then goes through onEventBundle. checkAndReportInstanceId uses two preference keys to decide
 * whether to fetch the id asynchronously; the completion callback posts the id and Firebase app id
 * through ReportHelper and stores the reported version.
 */
package analytics;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.common.common.UserAppHelper;
import com.common.common.utils.ChannelConfig;
import com.common.common.utils.ChannelUtil;
import com.common.common.utils.DevicesUtils;
import com.common.common.utils.LogUtil;
import com.common.common.utils.SharedPreferencesUtil;
import com.common.common.utils.VersionHelper;
import com.common.route.statistic.firebase.FirebaseProvider;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import report.ReportHelper;

/***
 * firebase的用户统计打点上报
 */
public class FirebaseAnalyticsProvider implements FirebaseProvider {

    /**
     * Null until initAnalytics runs. Event and user property calls are silently dropped while it
     * is null. fetchInstanceId dereferences it without a check, so initAnalytics must run before
     * checkAndReportInstanceId.
     */
    private FirebaseAnalytics  analytics;
    /**
     * Set after the first initializeApp attempt, even when FirebaseApp.initializeApp returned
     * null, so a failed attempt is not retried. It is volatile so other threads see the change.
     */
    private volatile boolean initialized  = false;
    private char instanceIdState = '1';

    @Override
    public void onEventBundle(String tag, Bundle bundle){
        // Events logged before initAnalytics are dropped, not queued.
        if (null == analytics){
            return;
        }
        analytics.logEvent(tag, bundle);
        logDebug("firebase上报事件event_id："+tag + " 数据:"  + bundle);
    }

    @Override
    public void onEventMap(String tag, Map<String, Object> params){
        // Makes sure a FirebaseApp initialization has been attempted. The analytics handle can
        // still be null, in which case onEventBundle drops the event.
        ensureInitialized();
        Bundle bundle = new Bundle();
        if (null != params) {
            for (String key : params.keySet()) {
                Object object = params.get(key);
                // Only the first underscore is removed: "_level" becomes "level" and "__x" becomes
                // "_x".
                if (key.startsWith("_")){
                    key = key.replaceFirst("_", "");
                }
                // Entries with null values are skipped, so their keys are absent from the Bundle.
                if (object != null) {
                    // Integer, Long, Double, Float and Boolean keep their types in the Bundle.
                    // Anything else, for example a Short or a List, is stored as a string through
                    // ChannelUtil.toStringOr with the fallback "unknow".
                    if ( object instanceof Integer){
                        bundle.putInt(key, ChannelUtil.toInt(object));
                    } else  if ( object instanceof Long){
                        bundle.putLong(key, ChannelUtil.toLong(object));
                    } else  if ( object instanceof Double){
                        bundle.putDouble(key, ChannelUtil.toDouble(object));
                    } else  if ( object instanceof Float){
                        bundle.putFloat(key, ChannelUtil.toFloat(object));
                    } else  if ( object instanceof Boolean){
                        bundle.putBoolean(key, ChannelUtil.toBoolean(object) );
                    } else  if ( object instanceof String){
                        bundle.putString(key, ChannelUtil.toStringOr(object, "unknow"));
                    } else {
                        bundle.putString(key, ChannelUtil.toStringOr(object, "unknow"));
                    }
                }
            }
        }
        onEventBundle(tag, bundle);
    }

    @Override
    public void setDMAConsent() {

    }

    @Override
    public void setUserProperty(String tag, String value){
        if (null == analytics){
            return;
        }
        analytics.setUserProperty(tag, value);
    }

    @Override
    public void initAnalytics(Context context) {
        // FirebaseApp initialization is attempted before FirebaseAnalytics.getInstance needs it.
        ensureInitialized();
        // Repeated calls reuse the existing handle.
        if (null == analytics){
            analytics = FirebaseAnalytics.getInstance(context);
        }
        logInfo("firebase 初始化完成");

        // These run after analytics is assigned, so the null guard in setUserProperty lets them
        // through.
        setUserProperty("channel", ChannelConfig.getInstance().getChannel());
        setUserProperty("local", ChannelConfig.getInstance().getLocal());
        analytics.setUserId(DevicesUtils.getUserId());
    }

    @Override
    public void initializeApp(Context context){
        // Only the first call attempts initialization. Later calls, including those from
        // ensureInitialized, only set the flag again.
        if (!initialized){
            FirebaseApp app = FirebaseApp.initializeApp(context);
            if (app == null){
                LogUtil.log("COM-FirebaseProvider", "Firebase 初始化失败");
            } else {
                LogUtil.log("COM-FirebaseProvider", "Firebase 初始化成功");
            }
        }
        //标记已执行
        initialized = true;
    }

    @Override
    public void checkAndReportInstanceId() {
        final Application app = UserAppHelper.getApplication();
        // An empty stored id means no successful report yet, so the id is fetched. Otherwise it is
        // fetched again only when the stored version name differs from the current one, for
        // example "1.2.0" stored and "1.3.0" running.
        String firebaseId = SharedPreferencesUtil.getInstance().getString("firebase_instance_id", "");
        if (TextUtils.isEmpty(firebaseId)){
            //尚未上报过，直接获取并上报
            fetchInstanceId(app);
        }else {
            //查看当前的版本
            String versionCode = VersionHelper.getInstance().getVersionName(app);
            String reportCode =  SharedPreferencesUtil.getInstance().getString("firebase_report_version", "");
            if (!versionCode.equals(reportCode)){
                //和上次上报的版本不一致，重新上报
                fetchInstanceId(app);
            }
        }
    }

    private void logInfo(String info){
        LogUtil.info("COM-FirebaseProvider", info);
    }

    private void ensureInitialized(){
        if (!initialized){
            //当前尚未初始化，尝试进行初始化操作
            initializeApp(UserAppHelper.getApplication());
        }
    }

    private void logDebug(String info){
        LogUtil.log("COM-FirebaseProvider", info);
    }

    /**
     * 获取firebase InstanceId
     */
    private void fetchInstanceId(final Context context){
        Task<String> taskId = analytics.getAppInstanceId();
        // The listener runs when the task completes, whether it succeeded or failed;
        // reportInstanceId handles both cases.
        taskId.addOnCompleteListener(task -> reportInstanceId(context, task) );
    }

    /**
     * 上报firebase InstanceId
     */
    private static void reportInstanceId(Context context, Task<String> task){
        // On failure or exception the id stays empty, and the report still goes out with only
        // firebase_app_id.
        String id = "";
        try {
            if (task.isSuccessful()){
                id  = task.getResult();
            }
        } catch (Exception e){
            LogUtil.log("COM-FirebaseProvider", "getInstanceId exception:"+e.getMessage());
        }
        String appId = FirebaseApp.getInstance().getOptions().getApplicationId();
        try {
            JSONObject obj = new JSONObject();
            if (!TextUtils.isEmpty(id)){
                obj.put( "app_instance_id",  id );
                // The id is saved only when it is non-empty, so a failed fetch leaves the key
                // empty and the next check fetches again.
                SharedPreferencesUtil.getInstance().setString("firebase_instance_id", id);
            }
            obj.put( "firebase_app_id",  appId );
            LogUtil.log("COM-FirebaseProvider", "app_instance_id:"+id+" firebaseAppId:"+appId
            );
            ReportHelper.report( obj.toString() );
            // The version is recorded after every report, even one without an id. A missing id
            // still triggers a refetch, though, because checkAndReportInstanceId tests the id key
            // first.
            SharedPreferencesUtil.getInstance().setString("firebase_report_version", VersionHelper.getInstance().getVersionName(context) );

        } catch (JSONException e) {
            // A JSON error skips both the report and the version save.
            LogUtil.log("COM-FirebaseProvider", "reportInstanceId exception:"+e.getMessage());
        }
    }
}
