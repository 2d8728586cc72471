/*
 * Proxies a vendor permission binder and hooks only noteIntentOperation, with proxyIndex0.
 */
package android.hook;

public class FlymePermissionHook extends BinderInterfaceProxy {

    private static final String FLYME_SERVICE = "meizu.security.IFlymePermissionService";

    public FlymePermissionHook() {
        super(FLYME_SERVICE, "flyme_permission");
    }

    /**
     * True only when AidlUtils finds a loadable class with the interface name.
     */
    public static boolean isFlymeAvailable() {
        return AidlUtils.classExists(FLYME_SERVICE);
    }

    @Override
    protected void registerHooks() {
        add("noteIntentOperation", proxyIndex0);
    }
}
