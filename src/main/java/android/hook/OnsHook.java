package android.hook;

/**
 * Proxies the "ions" binder service (opportunistic network): the caller's package in its calls
 * becomes the host's.
 */
public class OnsHook extends BinderInterfaceProxy {

    public OnsHook() {
        super("com.android.internal.telephony.IOns", "ions");
    }

    @Override
    protected void registerHooks() {
        add("setEnable", proxyIndex0);
        add("isEnabled", proxyIndex0);
        add("setPreferredDataSubscriptionId", proxyIndex0);
        add("getPreferredDataSubscriptionId", proxyIndex0);
        add("updateAvailableNetworks", proxyIndex0);
    }
}
