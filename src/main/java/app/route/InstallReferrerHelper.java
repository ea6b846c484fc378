/*
 * Forwards install-referrer work, such as starting referrer collection, reading the ads UTM source
 * and reporting events, to a provider from the service router. One lazily created instance
 * performs the router lookup in its constructor; each method then forwards to that provider or,
 * when none was found, does nothing or returns an empty string.
 */
package app.route;

import android.content.Context;

import com.common.route.installreferrer.InstallReferrerProvider;

import java.util.HashMap;

import router.ServiceRouter;

public class InstallReferrerHelper {

    /**
     * Double-checked locking on the class, with volatile, so concurrent first calls create only
     * one instance.
     */
    private static volatile InstallReferrerHelper instance;
    private static InstallReferrerProvider provider;

    private InstallReferrerHelper() {
        // The lookup happens once, at construction; a provider registered later is not seen by
        // this instance.
        provider = ServiceRouter.getInstance().getService(InstallReferrerProvider.class);
    }

    public static InstallReferrerHelper getInstance() {
        if (instance == null) {
            synchronized (InstallReferrerHelper.class) {
                if (instance == null) {
                    instance = new InstallReferrerHelper();
                }
            }
        }
        return instance;
    }

    public String getAdsUtmSource() {
        String utmSource = "";
        if (provider != null) {
            utmSource = provider.getAdsUtmSource();
        }
        // Returns an empty string, not null, when no provider exists.
        return utmSource;
    }

    public void initInstallReferrer() {
        if (provider != null) {
            provider.initInstallReferrer();
        }
    }

    public void reportEvent(Context context, int eventType, HashMap<String, Object> eventMap) {
        if (provider != null) {
            provider.onEvent(context, eventType, eventMap);
        }
    }
}
