/*
 * Supplies interstitial settings from online parameters, falling back to a built-in default.
 * getInterstitialConfig parses a JSON parameter with Gson and fills each missing, empty or
 * non-positive field from the default. getBackAppTimeMillis and isDiffuserSwitchOn each read one
 * numeric parameter. The default is built once, held in a static field and shared by every caller,
 * and a patched config can share its list objects.
 */
package app.adconfig;

import android.text.TextUtils;

import com.common.common.OnlineConfig;
import com.common.common.utils.ChannelUtil;
import com.common.common.utils.LogUtil;

import java.util.Arrays;

import json.JsonUtils;

public class InterstitialConfigLoader {
    
    /**
     * Built on the first getDefaultConfig call and returned by every later call, so a caller that
     * changes it changes the default for all callers.
     */
    private static InterstitialConfig cachedDefaultConfig;
    
    private static final String AD_INSERT_DIFFUSE="ad_insert_diffuser";
    private static final String AD_INSERT_DIFFUSE_SWITCH="ad_insert_diffuser_switch";
    private static final String BACK_APP_TIME="back_app_time";
    public static InterstitialConfig getDefaultConfig() {
        if (cachedDefaultConfig == null) {
            InterstitialConfig config = new InterstitialConfig();
            // Arrays.asList returns fixed-size lists: set works, but add or remove throws
            // UnsupportedOperationException.
            config.installDayRules = Arrays.asList(
                    new InterstitialConfig.InstallDayRule(1, 180),
                    new InterstitialConfig.InstallDayRule(3, 140),
                    new InterstitialConfig.InstallDayRule(8, 100),
                    new InterstitialConfig.InstallDayRule(16, 60)
            );
            config.levelLimit = 1;
            config.decayRate = 0.8;
            config.actionRules = Arrays.asList(
                    new InterstitialConfig.ActionRule(1, 5),
                    new InterstitialConfig.ActionRule(2, 10),
                    new InterstitialConfig.ActionRule(3, 5),
                    new InterstitialConfig.ActionRule(4, 10),
                    new InterstitialConfig.ActionRule(5, 10),
                    new InterstitialConfig.ActionRule(6, -15),
                    new InterstitialConfig.ActionRule(7, -10),
                    new InterstitialConfig.ActionRule(8, -10)
            );
            // Entries are listed in ascending score order, from -5 to 200.
            config.coolDownTimes = Arrays.asList(
                    new InterstitialConfig.CoolDownEntry(-5, 20),
                    new InterstitialConfig.CoolDownEntry(-4, 0),
                    new InterstitialConfig.CoolDownEntry(5, -10),
                    new InterstitialConfig.CoolDownEntry(25, -20),
                    new InterstitialConfig.CoolDownEntry(125, -30),
                    new InterstitialConfig.CoolDownEntry(200, 0)
            );
            config.completePlayCount = 10;
            config.completePlayRate = 1.0;
            config.diffUserRate = 0.75;
            cachedDefaultConfig = config;
        }
        return cachedDefaultConfig;
    }
  /**
   * The parameter is read as seconds, and 20 is passed as the fallback value. A result of 0 or
   * less is also replaced by 20, so "0" gives 20000 ms and "45" gives 45000 ms.
   */
  public static  long getBackAppTimeMillis(){
        String data=OnlineConfig.getOnlineConfigParams(BACK_APP_TIME);
        long backTimeSec=  ChannelUtil.getLong(data, 20L);
        if (backTimeSec<=0){
            backTimeSec=20L;
        }
        return backTimeSec*1000L;
    }

    /**
     * Only the integer 1 turns the switch on. Any other value, including the fallback 0, reads as
     * off.
     */
    public static boolean isDiffuserSwitchOn() {
        String data = OnlineConfig.getOnlineConfigParams(AD_INSERT_DIFFUSE_SWITCH);
       return ChannelUtil.getInt(data,0)==1;
    }


    public static InterstitialConfig getInterstitialConfig() {
        String jsonData = OnlineConfig.getOnlineConfigParams(AD_INSERT_DIFFUSE);
        // Starting from the default lets the empty-parameter branch return it directly.
        InterstitialConfig result = getDefaultConfig();
        
        if (TextUtils.isEmpty(jsonData)) {
            LogUtil.log("COM-InterstitialCoolDown", "在线参数 " + AD_INSERT_DIFFUSE + " 为空，使用本地默认配置");
            return result;
        }

        try {
            // A JSON literal null makes Gson return null, which the next check catches.
            result = JsonUtils.gson.fromJson(jsonData, InterstitialConfig.class);
            if (result == null) {
                LogUtil.log("COM-InterstitialCoolDown", "解析在线参数 " + AD_INSERT_DIFFUSE + " 结果为 null，使用本地默认配置");
                return getDefaultConfig();
            }
            
            // A list that is present but empty is also replaced. The list elements themselves are
            // not checked.
            if (result.installDayRules == null || result.installDayRules.isEmpty()) {
                result.installDayRules = getDefaultConfig().installDayRules;
            }
            if (result.actionRules == null || result.actionRules.isEmpty()) {
                result.actionRules = getDefaultConfig().actionRules;
            }
            if (result.coolDownTimes == null || result.coolDownTimes.isEmpty()) {
                result.coolDownTimes = getDefaultConfig().coolDownTimes;
            }
            // An absent key and an explicit 0 or negative number are treated alike, so
            // {"levelLimit":-2} ends up as 1.
            if (result.levelLimit <= 0) {
                result.levelLimit = getDefaultConfig().levelLimit;
            }
            if (result.decayRate <= 0) {
                result.decayRate = getDefaultConfig().decayRate;
            }
            if (result.completePlayCount <= 0) {
                result.completePlayCount = getDefaultConfig().completePlayCount;
            }
            if (result.completePlayRate <= 0) {
                result.completePlayRate = getDefaultConfig().completePlayRate;
            }
            if (result.diffUserRate <= 0) {
                result.diffUserRate = getDefaultConfig().diffUserRate;
            }
        } catch (Exception e) {
            // Malformed JSON or a type mismatch discards the whole parse, including any valid
            // fields, and returns the shared default.
            LogUtil.log("COM-InterstitialCoolDown", "解析在线参数 " + AD_INSERT_DIFFUSE + " 异常，使用本地默认配置，异常信息：" + e.getMessage());
            return getDefaultConfig();
        }
        
        // Each call parses the parameter again and returns a new object; only the default is
        // cached.
        return result;
    }
}
