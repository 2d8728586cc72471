/*
 * Proxies the role manager binder. Role-holder calls pass through shared argument handlers, and
 * getDefaultSmsPackage rewrites its user id and replaces a host or plugin package with the
 * configured SMS package. inject also points the RoleManager's mService at the proxy, and attach
 * can swap its mContext.
 */
package android.hook;

import android.app.role.RoleManager;
import android.content.Context;
import android.os.IInterface;

import com.jalsatix.virtual.core.SandboxConfig;
import com.jalsatix.virtual.core.SandboxEngine;
import com.jalsatix.virtual.tool.compat.BuildCompat;
import com.jalsatix.virtual.tool.compat.UserHandleCompat;

import java.lang.reflect.Method;

public class RoleHook extends BinderInterfaceProxy {

    private static final String ROLE_SERVICE = "role";

    private final MethodInvoker userIdStripHook = new MethodInvoker() {

        @Override
        public Object call(Object who, Method method, Object... args) throws Throwable {
            // Only index 1 is sanitized; every other argument is forwarded unchanged.
            ArgFixer.sanitizeUserIdAt(args, 1);
            return method.invoke(who, args);
        }
    };

    protected final MethodInvoker defaultSmsPackageHook = RoleHook::invokeGetDefaultSmsPackage;

    public RoleHook() {
        super("android.app.role.IRoleManager", ROLE_SERVICE);
    }

    private static Object invokeGetDefaultSmsPackage(Object who, Method method, Object[] args) throws Throwable {
        // The first int argument is taken as the user id and overwritten with the real user id.
        // With no int argument, the call is forwarded as given.
        int userIdx = ArgFinder.indexOfFirst(args, int.class);
        if (userIdx >= 0) {
            args[userIdx] = UserHandleCompat.realUserId();
        }
        String result = (String) method.invoke(who, args);
        // Example: if the service reports a host or plugin package, the caller gets
        // getSmsPackage() from the config instead; any other result is returned unchanged.
        if (SandboxConfig.isHostOrPluginPackageName(result)) {
            result = SandboxEngine.getConfig().getSmsPackage();
        }
        return result;
    }

    @Override
    public void attach(Context context) throws Throwable {
        if (SandboxEngine.getConfig().isUseRealOpPackage(context.getPackageName())) {
            Context mContext = getContext();
            RoleManager rm = (RoleManager) mContext.getSystemService(Context.ROLE_SERVICE);
            FieldInjector.inject(rm, "mContext", false);
        }
    }

    @Override
    protected void registerHooks() {
        add("getDefaultSmsPackage", defaultSmsPackageHook);
        add("isRoleHeld", proxyArgIndex0Flag);
        add("addRoleHolderAsUser", proxyArgIndex0Flag);
        add("removeRoleHolderAsUser", proxyArgIndex0Flag);
        add("addRoleHolderFromController", proxyArgIndex0Flag);
        add("removeRoleHolderFromController", proxyArgIndex0Flag);
        add("getHeldRolesFromController", proxyIndex0);
        add("getSmsMessagesForFinancialApp", proxyIndex0);
        if (BuildCompat.isT()) {
            add("getSmsRoleHolder", sanitizeLastUserId);
            add("setBrowserRoleHolder", sanitizePackageThenUserId);
            add("getBrowserRoleHolder", sanitizeLastUserId);
        }
        if (BuildCompat.isU()) {
            add("getDefaultApplicationAsUser", sanitizeUserId);
            add("setDefaultApplicationAsUser", userIdStripHook);
        }
    }

    @Override
    public void inject() throws Throwable {
        // Unlike attach, this runs with no config check, so after super.inject() the RoleManager
        // from getContext() always has its mService set to the proxy.
        super.inject();
        Context mContext = getContext();
        RoleManager rm = (RoleManager) mContext.getSystemService(Context.ROLE_SERVICE);
        IInterface proxyService = getProxyInterface();
        RoleManagerHolder.mService.set(rm, proxyService);
    }
}
