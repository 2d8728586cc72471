package android.hook;

/**
 * Proxies the "android.system.keystore2.IKeystoreService/default" binder service (keystore): the
 * caller's uid in its calls becomes the host's.
 */
public class KeystoreServiceHook extends BinderInterfaceProxy {

    public KeystoreServiceHook() {
        super("android.system.keystore2.IKeystoreService", "android.system.keystore2.IKeystoreService/default", true);
    }

    @Override
    protected void registerHooks() {
        add("grant", proxyArg1);
        add("ungrant", proxyArg1);
    }
}
