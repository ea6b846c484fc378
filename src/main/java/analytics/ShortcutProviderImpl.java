/*
 * Manages two dynamic launcher shortcuts, "retention" and "feedback", and reports app_shortcut
 * events for launches through them. init checks launcher support and builds or removes the
 * shortcuts according to a local flag that online config can override. It also registers a remote
 * config listener that repeats that decision when new config arrives. Each shortcut opens the main
 * launch activity with a ShortcutAction extra. judgeIsGotoFeedback reads that extra to either
 * report retention or open the feedback activity, passing on the extras that the upload methods
 * read.
 */
package analytics;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;

import com.dravinor.magic.princess.doll.avatar.dressup.games.R;
import com.common.common.ConfigReader;
import com.common.common.OnlineConfig;
import com.common.common.UserAppHelper;
import com.common.common.utils.ChannelUtil;
import com.common.common.utils.EventUtil;
import com.common.common.utils.LogUtil;
import com.common.common.workmanager.ExecutorFactory;
import com.common.common.workmanager.NamedRunnable;
import com.common.route.shortcut.ShortcutProvider;
import com.safedk.android.utils.Logger;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import remoteconfig.ConfigSuccessListener;
import remoteconfig.RemoteConfig;

/**
 * 类描述：桌面快捷方式的创建与事件上报
 */
public class ShortcutProviderImpl implements ShortcutProvider {

    @Override
    public void init() {
        Context context = UserAppHelper.getInstance().getContext();
        //判断当前系统是否支持创建快捷方式

        if (!ShortcutManagerCompat.isRequestPinShortcutSupported(context)) {
            // On an unsupported launcher no shortcuts are created and no config listener is
            // registered, so later config changes are ignored.
            LogUtil.log("IProvider", "当前桌面不支持创建固定快捷方式");
            return;
        }
        //创建快捷方式
        createShortcuts(context);
        registerConfigListener(context);
    }

    /**
     * 移除所有的快捷方式
     */
    private void removeShortcuts(Context context) {
        // Removes every dynamic shortcut of the app, not just these two.
        ShortcutManagerCompat.removeAllDynamicShortcuts(context);
    }

    /**
     * 创建启动参数
     * @param action 启动的页面
     */
    private Intent buildShortcutIntent(Context context, String action) {
        // This is null when the package has no launcher activity; both shortcuts are then skipped.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent == null) {
            LogUtil.log("IProvider", "未找到应用主启动Activity，无法创建快捷方式");
            return null;
        }
        intent.setAction(Intent.ACTION_VIEW);
        // NEW_TASK lets the intent start from the launcher. CLEAR_TOP with SINGLE_TOP brings an
        // existing main activity to the front with the new intent instead of stacking another
        // instance.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("ShortcutAction", action);
        return intent;
    }

    private boolean isShortcutEnabled() {
        // A non-empty online "enable_shortcut" overrides the local ENABLE_SHORTCUT flag: "1"
        // enables, and any other value such as "0" or "true" disables. An empty value keeps the
        // local flag, which defaults to false.
        boolean enable = ConfigReader.getBooleanConfig("ENABLE_SHORTCUT", false);
        String param = ChannelUtil.toStringOr(OnlineConfig.getOnlineConfigParams("enable_shortcut"),"");
        if (!TextUtils.isEmpty(param)){
            enable = TextUtils.equals(param, "1");
        }
        return enable;
    }

    private void reportRetentionEvent(String type){
        HashMap<String, Object> data = new HashMap<>(2);
        data.put("action", "retention");
        data.put("type", type);
        EventUtil.report("app_shortcut", data);
    }

    /**
     * 创建可固定的快捷方式
     */
    private void createShortcuts(Context context) {
        // When disabled, existing shortcuts are removed right away on the calling thread.
        if (!isShortcutEnabled()){
            removeShortcuts(context);
            return;
        }
        // The intents and shortcut infos are built on a background thread.
        ExecutorFactory.executeCached(new NamedRunnable("shortcut") {
            @Override
            protected void execute() {
                Intent intentRetention = buildShortcutIntent(context, "retention");
                Intent intentFeedback = buildShortcutIntent(context, "feedback");
                if (intentRetention == null || intentFeedback == null) {
                    return;
                }

                // Remote config text is used when non-empty; otherwise the bundled string resource
                // is used.
                String retentionText = RemoteConfig.getString("shortcut_retention_text");
                String feedbackText = RemoteConfig.getString("shortcut_feedback_text");
                if (TextUtils.isEmpty(retentionText)){
                    retentionText = context.getString(R.string.shortcut_retention_text);
                }
                if (TextUtils.isEmpty(feedbackText)){
                    feedbackText = context.getString(R.string.shortcut_feedback_text);
                }
                ShortcutInfoCompat retentionInfo = new ShortcutInfoCompat
                        .Builder(context, "sc_retention")
                        .setShortLabel(retentionText)
                        .setIcon(IconCompat.createWithResource(context, R.mipmap.icon_shortcut_retention))
                        .setRank(1)
                        .setIntent(intentRetention)
                        .build();

                // Feedback has rank 0 and retention rank 1, so feedback is listed first.
                ShortcutInfoCompat feedBackInfo = new ShortcutInfoCompat
                        .Builder(context, "sc_feedback")
                        .setShortLabel(feedbackText)
                        .setIcon(IconCompat.createWithResource(context, R.mipmap.icon_shortcut_feedback))
                        .setRank(0)
                        .setIntent(intentFeedback)
                        .build();
                //Rank快捷方式显示出来的前后顺序
                //调用前先把之前的快捷方式列表给清除掉
                List<ShortcutInfoCompat> list = Arrays.asList(
                        feedBackInfo,
                        retentionInfo
                );
                // Clearing before adding leaves exactly these two shortcuts, even when a config
                // callback rebuilds them again.
                ShortcutManagerCompat.removeAllDynamicShortcuts(context);
                ShortcutManagerCompat.addDynamicShortcuts(context, list);
            }
        });
    }

    private void registerConfigListener(Context context){
        RemoteConfig.addConfigSuccessListener(new ConfigSuccessListener() {
            @Override
            public void onConfigSuccess() {
                // The listener can fire more than once, and each call re-evaluates the flag and
                // builds or removes the shortcuts to match.
                boolean enable = isShortcutEnabled();
                LogUtil.log("IProvider", "收到在线参数成功回调，重试桌面快捷方式判断，enable="+enable);
                if (enable){
                    createShortcuts(context);
                } else {
                    removeShortcuts(context);
                }
            }
        });
    }

    /**
     * 从provider判断是否前往反馈页面，应提供给需要的地方
     * @param intent               启动的Intent
     * @param launcherType         启动类型
     */
    @Override
    public void judgeIsGotoFeedback(Intent intent, String launcherType) {
        if (intent == null) {
            return;
        }
        // Only shortcut launches carry ShortcutAction, so normal launches return here.
        String temp = intent.getStringExtra("ShortcutAction");
        if (TextUtils.isEmpty(temp)) {
            return;
        }
        // Retention launches are only reported. Feedback launches open FeedbackActivity by class
        // name and pass on the launch type and action.
        if(TextUtils.equals(temp, "retention")){
            reportRetentionEvent(launcherType);
        }
        else if(TextUtils.equals(temp, "feedback")){
            //启动反馈页面
            Context context = UserAppHelper.getInstance().getContext();
            Intent feedbackIntent = new Intent();
            feedbackIntent.setClassName(context,  "com.common.activity.FeedbackActivity");
            feedbackIntent.putExtra("LauncherType", launcherType);
            feedbackIntent.putExtra("ShortcutAction", temp);
            startActivitySafely(context, feedbackIntent);
        }
    }

    @Override
    public void uploadShortcutFeedbackEvent(Intent intent) {
        //如果是点击快捷方式进来的，启动后上报事件
        if (intent == null) {
            return;
        }
        String temp = intent.getStringExtra("ShortcutAction");
        if (TextUtils.isEmpty(temp)) {
            return;
        }
        // LauncherType is set on the feedback intent by judgeIsGotoFeedback; if it is absent, null
        // is reported as the type.
        String launchType = intent.getStringExtra("LauncherType");
        HashMap<String, Object> data = new HashMap<>(2);
        data.put("action", "feedback");
        data.put("type", launchType);
        EventUtil.report("app_shortcut", data);
    }

    @Override
    public void uploadShortcutSubmitEvent(Intent intent, String launchType) {
        if (intent == null) {
            return;
        }
        String temp = intent.getStringExtra("ShortcutAction");
        if (TextUtils.isEmpty(temp)) {
            return;
        }
        // Unlike the feedback event, the type here comes from the caller and not from the intent.
        HashMap<String, Object> data = new HashMap<>(2);
        data.put("action", "submit_feedback");
        data.put("type", launchType);
        EventUtil.report("app_shortcut", data);
    }

    // 记录日志后再调用 startActivity
    public static void startActivitySafely(Context context, Intent intent) {
        // The log line is written before the null check, so it appears even when nothing is
        // started.
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }
}
