package com.dravinor.magic.princess.doll.avatar.dressup.games;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.dravinor.magic.princess.doll.avatar.dressup.games";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 250;
  public static final String VERSION_NAME = "2.50";
}
