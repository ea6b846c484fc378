/*
 * Routes AppLovin MAX creative-reporting calls to a provider found through the service router. A
 * lazily created singleton does the lookup once in its constructor and keeps the result. Methods
 * forward when the provider exists; without it, creative info and ad registration are skipped,
 * while scheduled work still runs right away so callers' tasks are not lost.
 */
package app.route;

import androidx.annotation.Nullable;

import com.common.route.ads.maxfetcherutil.MaxFetcherUtilProvider;

import java.util.HashMap;

import router.ServiceRouter;

public class MaxFetcherHelper {

    /**
     * Fixed at construction; null means every forwarding method falls back to its no-provider
     * branch.
     */
    private final MaxFetcherUtilProvider provider;

    private MaxFetcherHelper() {
        provider = ServiceRouter.getInstance().getService(MaxFetcherUtilProvider.class);
    }

    /**
     * Volatile so the instance built inside the synchronized block is fully visible to threads
     * that read it without locking.
     */
    private static volatile MaxFetcherHelper instance;

    public static MaxFetcherHelper getInstance() {
        if (instance == null) {
            synchronized (MaxFetcherHelper.class) {
                if (instance == null) {
                    instance = new MaxFetcherHelper();
                }
            }
        }
        return instance;
    }

    /**
     * 接入了AppLovinMax的广告 , 自己有创意id 需要设置给广告平台
     */
    public void putExtraCreativeInfo(HashMap<String, Object> customLoadData, String creativeId, int extraType) {
        if (provider != null) {
            provider.putExtraCreativeInfo(customLoadData, creativeId, extraType);
        }
    }

    /**
     * 接入了AppLovinMax的广告加载完成后 , 需要注册上报到自己的逻辑里
     */
    public void registerMaxAd(@Nullable Object maxAd) {
        if (provider != null) {
            provider.registerMaxAd(maxAd);
        }
    }

    /**
     * A null runnable is ignored in both cases.
     */
    public void runOnCreativeReportThread(Runnable runnable, long delayMillis, int index) {
        if (runnable == null)
            return;

        if (provider != null) {
            provider.runOnCreativeReportThread(runnable, delayMillis, index);
        } else {
            // Without a provider the task runs at once on the calling thread, ignoring the delay
            // and index.
            runnable.run();
        }
    }

}
