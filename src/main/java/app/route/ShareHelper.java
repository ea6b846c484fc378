/*
 * Offers static share operations: initialising sharing, sharing the app with title, text and
 * images (optionally with an app id) and sharing an invite message. Each call looks up the share
 * provider from the service router and forwards the arguments unchanged; when no provider is
 * registered the call silently does nothing. Nothing is cached, so initShare and the share calls
 * are independent lookups, and any need to initialise before sharing rests with the provider.
 */
package app.route;

import com.common.route.share.ShareProvider;

import router.ServiceRouter;

/**
 * 分享服务
 */
public class ShareHelper {

    /**
     * 分享应用初始化
     */
    public static void initShare() {
        // The provider is fetched fresh on each call, so every method reflects the router's
        // current registration.
        ShareProvider shareProvider = ServiceRouter.getInstance().getService(ShareProvider.class);
        if (shareProvider != null) {
            shareProvider.init();
        }
    }

    /**
     * 分享应用
     */
    public static void shareApp(int type , String shareTitle  , String shareContent , String shareBigImg , String[] shareImgs) {
        ShareProvider shareProvider = ServiceRouter.getInstance().getService(ShareProvider.class);
        if (shareProvider != null) {
            // All arguments, including a null image array, are passed through without validation.
            shareProvider.shareApp(type  ,shareTitle ,shareContent ,shareBigImg , shareImgs);
        }
    }

    /**
     * 分享应用
     */
    public static void shareAppWithId(int type , String shareTitle  , String shareContent , String shareBigImg , String[] shareImgs , int appId) {
        ShareProvider shareProvider = ServiceRouter.getInstance().getService(ShareProvider.class);
        if (shareProvider != null) {
            // Same as shareApp but calls the provider overload that also takes the app id.
            shareProvider.shareApp(type  ,shareTitle ,shareContent ,shareBigImg , shareImgs , appId);
        }
    }

    /**
     * 邀请码分享
     *
     * @param shareInviteTitle 分享标题
     * @param shareInviteMsg   分享信息
     */
    public static void shareInvite(String shareInviteTitle, String shareInviteMsg) {
        ShareProvider shareProvider = ServiceRouter.getInstance().getService(ShareProvider.class);
        if (shareProvider != null) {
            // Without a provider the invite is dropped and the caller receives no signal, since
            // the method returns nothing.
            shareProvider.shareInvite(shareInviteTitle, shareInviteMsg);
        }
    }
}
