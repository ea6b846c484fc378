/*
 * Deprecated static shortcut that resolves a locale code to an index through LocaleUtils, using
 * the application context.
 */
package com.common.common.utils;

import com.common.common.UserAppHelper;

public class LocaleCodeUtils {

  @Deprecated
  public static int getLocaleIndex(String localeCode) {
    return LocaleUtils.getInstance().resolveIndex(UserAppHelper.getApplication(), localeCode);
  }
}
