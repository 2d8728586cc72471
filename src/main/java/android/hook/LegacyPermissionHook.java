/*
 * Hooks the legacy permission manager service by name and fixes caller arguments before each call
 * goes on to the real service. Device-identifier and phone-number checks sanitize package and uid
 * arguments. Default-permission grants and revokes that take a package array replace, in place,
 * each entry that isProtectedPermission accepts; defaultCallProxy then forwards the call.
 */
package android.hook;

import java.lang.reflect.Method;

public class LegacyPermissionHook
        extends BinderInterfaceProxy {
    /**
     * args[0] is taken as the String[] of packages. Because the array is changed in place, the
     * forwarded call sees the replaced entries: for ["a","b"] with only "b" protected, the service
     * receives ["a", getEmptyPermission()]. A null array is forwarded unchanged.
     */
    protected final MethodInvoker clearedPackagesInvoker = new MethodInvoker() {
        @Override
        public Object call(Object who, Method method, Object... args) throws Throwable {
            String[] packageNames = (String[]) args[0];
            if (packageNames != null) {
                for (int i = 0; i < packageNames.length; i++) {
                    String packageName = packageNames[i];
                    if (isProtectedPermission(packageName)) {
                        packageNames[i] = getEmptyPermission();
                    }
                }
            }
            return defaultCallProxy.call(who, method, args);
        }
    };

    /** A package of the sandbox, which the system does not know. */
    private static boolean isProtectedPermission(String packageName) {
        return isAppInstalled(packageName);
    }

    /** A name that matches no package, so the system passes over the entry. */
    private static String getEmptyPermission() {
        return "";
    }

    /**
     * Package arguments are fixed first, then uid arguments; method.invoke then sends the fixed
     * array to the real service.
     */
    private static Object fixArgs(Object o, Method method, Object[] os) throws Throwable {
        ArgFixer.sanitizePackageArgs(os);
        ArgFixer.sanitizeUidArgsReversed(os);
        return method.invoke(o, os);
    }

    private static final String SERVICE_NAME = "legacy_permission";
    private static final String INTERFACE_NAME = "android.permission.ILegacyPermissionManager";

    public LegacyPermissionHook() {
        super(INTERFACE_NAME, SERVICE_NAME);
    }

    /**
     * Lets callers skip this hook when the interface class cannot be found.
     */
    public static boolean isAvailable() {
        return AidlUtils.classExists(INTERFACE_NAME);
    }

    protected final MethodInvoker legacyArgFixer = (o, method, os) -> fixArgs(o, method, os);

    @Override
    protected void registerHooks() {
        add("checkDeviceIdentifierAccess", legacyArgFixer);
        add("checkPhoneNumberAccess", legacyArgFixer);
        add("grantDefaultPermissionsToActiveLuiApp", sanitizePackageThenUserId);
        add("grantDefaultPermissionsToCarrierServiceApp", sanitizePackageThenUserId);
        add("grantDefaultPermissionsToEnabledCarrierApps", clearedPackagesInvoker);
        add("grantDefaultPermissionsToEnabledImsServices", clearedPackagesInvoker);
        add("grantDefaultPermissionsToEnabledTelephonyDataServices", clearedPackagesInvoker);
        add("revokeDefaultPermissionsFromDisabledTelephonyDataServices", clearedPackagesInvoker);
        add("revokeDefaultPermissionsFromLuiApps", clearedPackagesInvoker);
    }
}
