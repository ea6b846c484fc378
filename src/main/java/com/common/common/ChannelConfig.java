/*
 * Static lookup tables of app-store package names and channel names, plus two process-wide
 * settings: a debug flag and the current AppType. UserAppHelper reads and writes both settings,
 * and the app type decides which call path the UserAppEnv helpers take.
 */
package com.common.common;

public class ChannelConfig {
	
	/**
	 * marketPackages and channelNames both have 32 slots, and where both are filled in, matching
	 * entries share an index, so entries must be added or removed in step.
	 */
	public static final String[] marketPackages = {
		"app.aligame.cn",
        "",
		"com.baidu.appsearch",
		"com.aspire.mm",
		"com.egame",
		"com.infinit.wostore.ui",
		"com.gionee.aora.market",
		"com.android.vending",
		"com.hiapk.marketpho",
		"",
		"",
        "com.lenovo.leos.appstore",
        "com.letv.app.appstore",
        "com.market2345",
        "",
        "com.m4399.gamecenter",
        "",
		"com.mumayi.market.ui",
        "cn.ninegame.gamemanager.yz",
        "com.oppo.market",
        "com.sec.android.app.samsungapps",
        "com.sogou.androidtool",
        "com.tencent.android.qqdownloader",
        "",
        "com.wandoujia.phoenix2",
        "",
        "com.yingyonghui.market",
        "com.joinme.maindaemon",
        "com.amazon.venezia",
        "",
        "com.taptap",
        "com.hihonor.appmarket",
	};
	
	public static final String[] channelNames = {
		"",
		"",
		"baidu",       // 百度
		"yidong",      // 移动
		"tianyi",      // 电信
		"liantong",    // 联通
		"jinli",       // 金立
		"google",            // 谷歌
		"",
		"",
		"",
		"lianxiang",	// 联想
		"letv",			// 乐视
		"2345",			// 2345
		"360",			// 360
		"4399",			// 4399
		"",
		"mumayi",		// 木蚂蚁
		"",
		"oppo",			// oppo
		"samsung",		// 三星
		"sougou",		// 搜狗
		"tencent",		// 应用宝
		"vivo",			// vivo
		"wandoujia",	// 豌豆荚
		"",
		"yingyonghui",
		"",
		"amazon",
		"",
		"",
		"honor",	// 华为荣耀
	};
	
	/**
	 * 17 entries; the trailing //0 and //8 comments mark index positions.
	 */
	public static final String[] sdkChannels = {
            "oppo",//0
			"vivo",
			"",
			"360",
			"",
			"",
			"",
            "wandoujia",
			"",//8
			"",
			"4399",
			"amazon",
			"bilibili",
            "honor",
			"tencent",
			"",
			"tencent_pay"
	};


	public static final String[] reservedChannels = {
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			""
	};

    /**
     * Mutable and read directly by UserAppHelper.isDebug, so a change here switches debug mode for
     * the whole process.
     */
    public static boolean debug = false;
    
    /**
     * Defaults to C_GAME_APP until UserAppHelper.setAppType replaces it; UserAppEnv compares its
     * name against AppType.SDK.
     */
    public static AppType appType = AppType.C_GAME_APP;
    

}
