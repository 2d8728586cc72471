/*
 * Proxies the search manager binder. It fixes the trailing user id on assist launches and returns
 * no searchable info for activities that the sandbox package manager knows.
 */
package android.hook;

import android.content.ComponentName;
import android.content.Context;
import android.os.Build;

import com.jalsatix.virtual.core.SandboxEngine;

import java.lang.reflect.Method;

public class SearchHook extends BinderInterfaceProxy {


    protected final MethodInvoker searchableInfoHook = SearchHook::invokeGetSearchableInfo;

    public SearchHook() {
        super("android.app.ISearchManager", android.content.Context.SEARCH_SERVICE);
    }

    private static Object invokeGetSearchableInfo(Object who, Method method, Object[] args) throws Throwable {
        ComponentName component = (ComponentName) args[0];
        // A non-null component that SandboxEngine's package manager resolves with flags 0 yields
        // null without calling the service; a null or unresolved component is forwarded.
        if (component != null && SandboxEngine.getPM().getActivityInfo(component, 0) != null) {
            return null;
        }
        return method.invoke(who, args);
    }

    @Override
    public void attach(Context context) throws Throwable {
        if (SandboxEngine.getConfig().isUseRealOpPackage(context.getPackageName())) {
            Object rawService = getContext().getSystemService(Context.SEARCH_SERVICE);
            FieldInjector.inject(rawService, "mContext", false);
        }
    }

    @Override
    protected void registerHooks() {
        add("launchLegacyAssist", sanitizeLastUserId);
        add("getSearchableInfo", searchableInfoHook);
        // launchAssist is registered only from R on, while launchLegacyAssist is registered on
        // every release.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            add("launchAssist", sanitizeLastUserId);
        }
    }
}
