/*
 * Static entry point that forwards initialization, the support flag, callback registration and
 * cached-config reads to the single UattConfigManager, so callers never touch the package-private
 * manager directly.
 */
package app.ellevel;

/**
 * uatt 归因配置 api
 */
public class UattApi {

    public static void registerCallback(UattCallback callback){
        UattConfigManager.getInstance().registerCallback(callback);
    }

    /***
     * 获取本地缓存的原始配置文件,如果没有则返回空字符串
     */
    public static String getUattConfig(){
        return UattConfigManager.getInstance().getUattConfig();
    }

    public static void initialize(){
        UattConfigManager.getInstance().initialize();
    }

    public static void setSupportUatt(boolean isSupport){
        UattConfigManager.getInstance().setSupportUatt(isSupport);
    }

}
