package android.hook;

import android.content.Context;

import com.jalsatix.virtual.core.SandboxEngine;
import com.jalsatix.virtual.tool.compat.BuildCompat;

/**
 * @see android.content.RestrictionsManager
 */
public class RestrictionsHook extends BinderInterfaceProxy {

    public RestrictionsHook() {
        super("android.content.IRestrictionsManager", Context.RESTRICTIONS_SERVICE);
    }

    /**
     * This applies only when the real op package is configured for this package. The manager's
     * mContext is swapped through FieldInjector.inject, as in the account hook.
     */
    @Override
    public void attach(Context context) throws Throwable {
        String packageName = context.getPackageName();
        if (SandboxEngine.getConfig().isUseRealOpPackage(packageName)) {
            Object sService = getContext().getSystemService(Context.RESTRICTIONS_SERVICE);
            FieldInjector.inject(sService, "mContext", false);
        }
    }

    /**
     * The per-admin restrictions call exists only on U and later, so it is bound only there.
     */
    @Override
    protected void registerHooks() {
        add("getApplicationRestrictions", proxyIndex0);
        add("notifyPermissionResponse", proxyIndex0);
        add("requestPermission", proxyIndex0);
        if (BuildCompat.isU()) {
            add("getApplicationRestrictionsPerAdminForUser", returnEmptyList);
        }
    }
}
