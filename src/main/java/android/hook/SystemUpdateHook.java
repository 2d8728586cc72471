package android.hook;

import android.content.Context;

/**
 * Proxies the "system_update" binder service (system update). Its calls carry no caller package,
 * uid or user, so they all go on as they are.
 */
public class SystemUpdateHook extends BinderInterfaceProxy {

    public SystemUpdateHook() {
        super("android.os.ISystemUpdateManager", Context.SYSTEM_UPDATE_SERVICE, true);
    }

    @Override
    protected void registerHooks() {
    }
}
