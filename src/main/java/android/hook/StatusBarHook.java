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
        add("disableForUser", sanitizeArgsCallerComponent);
        add("disable2", proxyIndex0);
        add("disable2ForUser", sanitizeArgsCallerComponent);
        add("getDisableFlags", sanitizeArgsTask);
        add("requestTileServiceListeningState", sanitizeArgsTask);
        add("requestAddTile", sanitizeArgsTask);
        add("cancelRequestAddTile", proxyIndex0);
    }
}
