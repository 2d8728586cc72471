/*
 * Hooks the storage stats service. Total, free and cache byte queries and the quota-support checks
 * get returnDefault, and uid and user queries have their arguments sanitized. queryStatsForPackage
 * is answered by StorageStatsFactory without reaching the service whenever a package name followed
 * by a user id is found. attach hands the system storage stats manager to FieldInjector with its
 * mContext field, but only for packages the sandbox config marks as using the real op package.
 */
package android.hook;

import android.content.Context;

import com.jalsatix.virtual.core.SandboxEngine;
import com.jalsatix.virtual.tool.compat.BuildCompat;

import java.lang.reflect.Method;

public class StorageStatsHook
        extends BinderInterfaceProxy {
    protected final MethodInvoker zeroArgInvoker = (o, method, os) -> fixArgZero(o, method, os);

    // Answers package queries locally when a package name and the following user id are present.
    private static Object queryPackageStats(Object o, Method method, Object[] os) throws Throwable {
        int packageIndex = ArgFinder.indexOf(os, String.class, 1);
        // The user id is taken to sit directly after the package name.
        int userIdIndex = packageIndex + 1;
        // When no package name is found, or it is the last argument, index 0 is sanitized and the
        // call is forwarded. For example, with three arguments and the package at index 2,
        // userIdIndex 3 is greater than 2, so the real call runs.
        if (packageIndex == -1 || userIdIndex > os.length - 1) {
            ArgFixer.sanitizePackageArgsAt(os, 0);
            return method.invoke(o, os);
        }
        // Unboxing throws if that slot is null or not an Integer.
        int userId = (Integer) os[userIdIndex];
        return StorageStatsFactory.create((String) os[packageIndex], userId);
    }

    private static Object fixArgZero(Object o, Method method, Object[] os) throws Throwable {
        ArgFixer.sanitizePackageArgsAt(os, 0);
        return method.invoke(o, os);
    }

    private static final String SERVICE_NAME = "storagestats";
    private static final String INTERFACE_NAME = "android.app.usage.IStorageStatsManager";

    public StorageStatsHook() {
        super(INTERFACE_NAME, SERVICE_NAME);
    }

    protected final MethodInvoker queryStatsInvoker = (o, method, os) -> queryPackageStats(o, method, os);

    @Override
    protected void registerHooks() {
        add("getTotalBytes", returnDefault);
        add("getFreeBytes", returnDefault);
        add("getCacheBytes", returnDefault);
        add("getCacheQuotaBytes", sanitizeUidThenPackage);
        add("queryStatsForUser", sanitizeUserIdThenPackage);
        add("queryExternalStatsForUser", sanitizeUserIdThenPackage);
        add("queryStatsForUid", sanitizeUidThenPackage);
        add("queryStatsForPackage", queryStatsInvoker);
        // The crate queries are hooked only when BuildCompat.isR() holds.
        if (BuildCompat.isR()) {
            add("queryCratesForUid", sanitizeUidThenPackage);
            add("queryCratesForUser", sanitizeUserIdThenPackage);
            add("queryCratesForPackage", zeroArgInvoker);
        }
        add("isQuotaSupported", returnDefault);
        add("isReservedSupported", returnDefault);
    }

    @Override
    public void attach(Context context) throws Throwable {
        String packageName = context.getPackageName();
        if (SandboxEngine.getConfig().isUseRealOpPackage(packageName)) {
            FieldInjector.inject(getContext().getSystemService(SERVICE_NAME), "mContext", false);
        }
    }
}
