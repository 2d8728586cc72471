package android.hook;

/**
 * Proxies the "android.security.legacykeystore" binder service (legacy keystore): the caller's uid
 * in its calls becomes the host's.
 */
public class KeystoreCompatHook extends BinderInterfaceProxy {

    public KeystoreCompatHook() {
        super("android.security.legacykeystore.ILegacyKeystore", "android.security.legacykeystore", true);
    }

    @Override
    protected void registerHooks() {
        add("get", proxyArg1);
        add("put", proxyArg1);
        add("remove", proxyArg1);
        add("list", proxyArg1);
    }
}
