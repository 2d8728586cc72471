package android.hook;

import android.content.Context;

/**
 * Proxies the "media_router" binder service (media router): the caller's package and user id in its
 * calls become the host's.
 */
public class MediaRouterHook extends BinderInterfaceProxy {

    public MediaRouterHook() {
        super("android.media.IMediaRouterService", Context.MEDIA_ROUTER_SERVICE);
    }

    @Override
    protected void registerHooks() {
        add("registerClientAsUser", defaultCallProxy);
        add("showMediaOutputSwitcherWithRouter2", proxyIndex0);
        add("registerRouter2", proxyIndex0);
        add("registerManager", proxyIndex0);
        add("registerProxyRouter", proxyIndex0);
    }
}
