/*
 * Reads constants by reflection from configuration classes loaded by name, returning the caller's
 * default whenever the class or public field can't be read.
 */
package com.common.common;

import com.common.common.utils.LogUtils;
import com.common.common.utils.ToastUtils;

import java.lang.reflect.Field;

public class ConfigReader {

	/**
	 * Cached after the first successful Class.forName; a failed load leaves it null, so the next
	 * call tries again.
	 */
	static Class<?> configClass;
	static Class<?> payConfigClass;
	static String payClassName = "com.pay.PayConstant";
	static String configClassName = "";

	public static int getIntConfig(String key, int defValue) {
		try {
			if (configClass == null) {
				configClass = Class.forName(configClassName);
			}
			Field field = configClass.getField(key);
			// Passing the Class object works only for a static field, since get ignores its
			// argument for static fields; any failure (missing field, instance field, value of
			// another type) goes to the catch and returns defValue.
			return (Integer) field.get(configClass);
		} catch (Exception e1) {
			LogUtils.log(ConfigReader.class.getName(), "" + key + "");

			return defValue;
		}
	}

	public static boolean getBooleanConfig(String key, boolean defValue) {
		try {
			if (configClass == null) {
				configClass = Class.forName(configClassName);
			}
			Field field = configClass.getField(key);
			// A null field value fails the Boolean unboxing and also ends in the default.
			return (Boolean) field.get(configClass);
		} catch (Exception e1) {

			LogUtils.log("" + key + "");
			return defValue;

		}
	}

	public static String getStringConfig(String key, String defaultName) {
		try {
			if (configClass == null) {
				configClass = Class.forName(configClassName);
			}
			Field field = configClass.getField(key);
			return (String) field.get(configClass);
		} catch (Exception e1) {
			LogUtils.log("" + key + "");
			return defaultName;
		}
	}

	public static String getPayStringConfig(String key,
										  String sdkChannelsName, String defaultValue) {

		try {
			if (payConfigClass == null) {
				payConfigClass = Class.forName(payClassName);
			}
			// Uses its own cached class, separate from configClass, so pay constants and app
			// config load independently.
			Field field = payConfigClass.getField(key);
			return (String) field.get(payConfigClass);
		} catch (Exception e1) {
			// Besides returning the default, a failure here shows a toast and logs a warning.
			String warning =  "警告，PayConstant不存在"+defaultValue+"变量，此包不能发布！！！";
			ToastUtils.getInstance().showShortAppContext(warning);
			LogUtils.log(warning);
			return defaultValue;
		}
	}
}
