package android.hook;

/**
 * Proxies the "statusbar" binder service (status bar): the caller's package and user id in its
 * calls become the host's.
 */
public class StatusBarHook extends BinderInterfaceProxy {

    public StatusBarHook() {
        super("com.android.internal.statusbar.IStatusBarService", "statusbar");
    }

    @Override
    protected void registerHooks() {
        add("disable", proxyIndex0);
        add("disableForUser", sanitizePackageAndLastUserId);
        add("disable2", proxyIndex0);
        add("disable2ForUser", sanitizePackageAndLastUserId);
        add("getDisableFlags", sanitizeUserId);
        add("requestTileServiceListeningState", sanitizeUserId);
        add("requestAddTile", sanitizeUserId);
        add("cancelRequestAddTile", proxyIndex0);
    }
}
