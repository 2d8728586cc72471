/*
 * Proxies the URI grants binder and registers proxyIndex0 for its five permission calls on every
 * release, with no other handling.
 */
package android.hook;

public class UriGrantsHook extends BinderInterfaceProxy {

    public UriGrantsHook() {
        super("android.app.IUriGrantsManager", "uri_grants");
    }

    @Override
    protected void registerHooks() {
        add("getUriPermissions", proxyIndex0);
        add("getGrantedUriPermissions", proxyIndex0);
        add("clearGrantedUriPermissions", proxyIndex0);
        add("grantUriPermissionFromOwner", proxyIndex0);
        add("takePersistableUriPermission", proxyIndex0);
    }
}
