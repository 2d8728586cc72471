/*
 * Proxies the usage stats binder. Most query, report and observer calls go through base-class
 * handlers, and standby bucket lookups get their package and user arguments fixed. The app
 * inactive flag is read and written through VActivityManager instead of the service. The set of
 * hooked names grows at S and T, and at S queryUsageStats switches handler.
 */
package android.hook;

import android.content.Context;

import com.jalsatix.virtual.core.SandboxEngine;
import com.jalsatix.virtual.core.api.VActivityManager;
import com.jalsatix.virtual.tool.compat.BuildCompat;

import java.lang.reflect.Method;

public class UsageStatsHook extends BinderInterfaceProxy {

    public UsageStatsHook() {
        super("android.app.usage.IUsageStatsManager", "usagestats");
    }

    protected final MethodInvoker setAppInactiveHook = UsageStatsHook::invokeSetAppInactive;

    protected final MethodInvoker isAppInactiveHook = UsageStatsHook::invokeIsAppInactive;

    protected final MethodInvoker genericUsageHook = UsageStatsHook::invokeWithPackageFixed;

    private static Object invokeWithPackageFixed(Object who, Method method, Object[] args) throws Throwable {
        // The package fix is limited to index 0, while the user id fix scans all arguments; the
        // fixed array is then forwarded.
        ArgFixer.sanitizePackageArgsAt(args, 0);
        ArgFixer.sanitizeUserIdArgs(args);
        return method.invoke(who, args);
    }

    private static Object invokeIsAppInactive(Object who, Method method, Object[] args) throws Throwable {
        int userId = 0;
        // With only a package argument, the user id defaults to 0. For example, ("pkg") checks
        // user 0, and ("pkg", 10) checks user 10.
        if (args.length > 1) {
            userId = (Integer) args[1];
        }
        return VActivityManager.get().isAppInactive((String) args[0], userId);
    }

    private static Object invokeSetAppInactive(Object who, Method method, Object[] args) throws Throwable {
        int userId = 0;
        // Same default as the getter: ("pkg", true) marks user 0, and a third argument supplies
        // the user. The service is never called, and 0 is returned.
        if (args.length > 2) {
            userId = (Integer) args[2];
        }
        VActivityManager.get().setAppInactive((String) args[0], (Boolean) args[1], userId);
        return 0;
    }

    @Override
    public void attach(Context context) throws Throwable {
        if (SandboxEngine.getConfig().isUseRealOpPackage(context.getPackageName())) {
            Object rawService = getContext().getSystemService("usagestats");
            FieldInjector.inject(rawService, "mContext", false);
        }
    }

    @Override
    protected void registerHooks() {
        add("queryConfigurationStats", proxyArgIndex0Flag);
        add("queryConfigurations", proxyArgIndex0Flag);
        add("queryEvents", proxyArgIndex0Flag);
        add("queryEventStats", proxyArgIndex0Flag);
        add("queryEventsForPackage", proxyArgIndex0Flag);
        add("reportChooserSelection", proxyIndex0);
        add("reportUsageStop", proxyArgIndex0Flag);
        add("reportPastUsageStart", proxyArgIndex0Flag);
        add("reportUsageStart", proxyArgIndex0Flag);
        add("registerAppUsageObserver", proxyArgIndex0Flag);
        // getAppStandbyBucket uses this class's own handler, while the other bucket calls use
        // sanitizePackage.
        add("getAppStandbyBucket", genericUsageHook);
        add("setAppStandbyBucket", sanitizePackage);
        add("setAppStandbyBuckets", sanitizePackage);
        add("getAppStandbyBuckets", sanitizePackage);
        add("unregisterAppUsageObserver", proxyArgIndex0Flag);
        add("registerUsageSessionObserver", proxyArgIndex0Flag);
        add("unregisterUsageSessionObserver", proxyArgIndex0Flag);
        add("registerAppUsageLimitObserver", proxyArgIndex0Flag);
        add("unregisterAppUsageLimitObserver", proxyArgIndex0Flag);
        add("setAppInactive", setAppInactiveHook);
        add("isAppInactive", isAppInactiveHook);
        add("whitelistAppTemporarily", sanitizePackage);
        // From S on, queryUsageStats gets its own hook and the shared one moves to queryEventsWithFilter
        String queryEventsName = "queryUsageStats";
        MethodInvoker queryEventsHook = proxyArgIndex0Flag;
        if (BuildCompat.isS()) {
            add("queryUsageStats", sanitizePackage);
            add("getLastTimeAnyComponentUsed", proxyArgIndex0Flag);
            add("reportUserInteraction", sanitizePackage);
            queryEventsName = "queryEventsWithFilter";
            queryEventsHook = proxyArgIndex0Flag;
        }
        // Before S, this registers queryUsageStats with proxyArgIndex0Flag. From S on,
        // queryUsageStats keeps sanitizePackage from above, and queryEventsWithFilter gets
        // proxyArgIndex0Flag.
        add(queryEventsName, queryEventsHook);
        // These four broadcast and standby calls are hooked only where BuildCompat.isT() holds.
        if (BuildCompat.isT()) {
            add("queryBroadcastResponseStats", proxyArgIndex0Flag);
            add("getAppMinStandbyBucket", proxyArgIndex0Flag);
            add("clearBroadcastResponseStats", proxyArgIndex0Flag);
            add("clearBroadcastEvents", proxyArgIndex0Flag);
        }
    }
}
