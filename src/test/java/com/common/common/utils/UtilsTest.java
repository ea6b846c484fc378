/*
 * Covers the small utilities: the stored union id, version name and code, the device id cache,
 * toasts, the fallback market package, the locale index and the one-time migration of old
 * preference keys. FrameworkTest clears DeviceIdCache's instance after each test, so a cached id
 * does not carry into the next one.
 */
package com.common.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.provider.Settings;
import android.widget.Toast;

import app.crypto.XorDecoder;

import com.common.common.FrameworkTest;
import com.dravinor.magic.princess.doll.avatar.dressup.games.GameAct;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Ids, versions, preferences migration and the small utils. */
public class UtilsTest extends FrameworkTest {

    /**
     * Opens a private preferences file of the app by name, to seed old data or read migrated data.
     */
    private static SharedPreferences prefs(String name) {
        return app().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * Registers a package with Robolectric's package manager so the market lookup sees it as
     * installed.
     */
    private static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(app().getPackageManager()).installPackage(info);
    }

    @Test
    public void idsAndVersions() {
        assertEquals("", XorDecoder.xorDecode(new byte[]{}, new byte[]{}));
        UnionIdUtils.saveUnionId(app(), "union-7");
        assertEquals("union-7", UnionIdUtils.getUnionId(app()));
        assertEquals("", UnionIdUtils.getCompanyName());

        VersionHelper versions = VersionHelper.getInstance();
        assertEquals(250, versions.getVersionCode(app()));
        assertEquals("2.50", versions.getVersionName(app()));
        // saveLastUseVersion stores the version name under LAST_USE_VERSION, which is read back
        // through SharedPreferencesUtil.
        versions.saveLastUseVersion(app());
        assertEquals("2.50", SharedPreferencesUtil.getInstance().getString(app(), "LAST_USE_VERSION", ""));
    }

    @Test
    public void deviceIdIsKeptOnceRead() {
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "first-id");
        // The first read fetches ANDROID_ID and caches it, so changing the setting afterward does
        // not reach the cached value.
        assertEquals("first-id", DeviceIdCache.getInstance().getCachedId());
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "second-id");
        assertEquals("first-id", DeviceIdCache.getInstance().getCachedId());
    }

    @Test
    public void toastsWithoutAContextUseTheAppAndOthersNeedALiveActivity() {
        // Without a context, the toast goes through the application and uses the long duration.
        ToastUtils.getInstance().showLongWithoutContext("app-wide");
        assertEquals("app-wide", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
        GameAct game = Robolectric.buildActivity(GameAct.class).setup().get();
        ToastUtils.getInstance().showOnUiThread(game, "hello", true);
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
        // Once the activity is finishing, showOnUiThread shows nothing, so the latest toast stays
        // "hello".
        game.finish();
        ToastUtils.getInstance().showOnUiThread(game, "too late", true);
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void marketFallsBackToHeytapOnlyWhenTheWantedOneIsMissing() {
        assertTrue(MarketPackageUtils.isOppoMarket("com.oppo.market"));
        // With neither package installed, the wanted package is returned unchanged.
        assertEquals("com.oppo.market", MarketPackageUtils.resolveMarketPackage("com.oppo.market"));
        // Installing only the fallback package makes the lookup switch to it.
        install(MarketPackageUtils.heytapMarket);
        assertEquals(MarketPackageUtils.heytapMarket, MarketPackageUtils.resolveMarketPackage("com.oppo.market"));
        // Once the wanted package is installed too, it is preferred over the fallback.
        install("com.oppo.market");
        assertEquals("com.oppo.market", MarketPackageUtils.resolveMarketPackage("com.oppo.market"));
    }

    @Test
    public void localeIndexIsThePlaceInTheUsersLanguages() {
        // Robolectric's default locale is en-US, which sits at position 0 of the user's languages;
        // a language not in the list gives -1.
        assertEquals(0, LocaleCodeUtils.getLocaleIndex("en-US"));
        assertEquals(-1, LocaleCodeUtils.getLocaleIndex("fr-FR"));
    }

    @Test
    public void oldPreferencesAreMigratedOnce() {
        SharedPreferences common = prefs("common_prefs");
        // Seeds the old keys that migrate reads: the first play time in seconds under its old
        // spelling, and the install version under its old name.
        common.edit().remove("").putInt("user_fristPlayTime", 1700000000)
                .putString("NDS_APP_INSTALL_VERSION", "1.9").commit();
        // Migration copies both values to their new keys and marks the first launch done in
        // AppLaunchPref, converting seconds to milliseconds: 1700000000 × 1000 = 1700000000000.
        PrefsMigrator.migrate(app());
        assertEquals(1700000000, common.getInt("user_firstPlayTime", 0));
        assertEquals("1.9", common.getString("user_installVersion", ""));
        assertFalse(prefs("AppLaunchPref").getBoolean("FirstLaunch", true));
        assertEquals(1700000000000L, prefs("AppLaunchPref").getLong("FirstLaunchTime", 0));

        // A second migrate copies nothing, so the changed old value 2.0 stays behind and 1.9 is
        // kept.
        common.edit().putString("NDS_APP_INSTALL_VERSION", "2.0").commit();
        PrefsMigrator.migrate(app());
        assertEquals("1.9", common.getString("user_installVersion", ""));
    }
}
