package com.common.common;

/** The kinds of app the framework runs in; {@link ChannelConfig#appType} holds the current one. */
public class AppType {
	public static final AppType SDK = new AppType("SDK");
	public static final AppType C_GAME_APP = new AppType("C_GAME_APP");

	public final String name;

	private AppType(String name) {
		this.name = name;
	}
}
