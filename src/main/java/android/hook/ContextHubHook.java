package android.hook;

import android.content.Context;

/**
 * Proxies the "contexthub" binder service (context hub): the caller's package in its calls becomes
 * the host's.
 */
public class ContextHubHook extends BinderInterfaceProxy {

    public ContextHubHook() {
        super("android.hardware.location.IContextHubService", Context.CONTEXTHUB_SERVICE, true);
    }

    @Override
    protected void registerHooks() {
        add("createClient", proxyIndex0);
    }
}
