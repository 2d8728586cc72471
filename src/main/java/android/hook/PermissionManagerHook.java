/*
 * Hooks the permission manager service and also stores its proxy in ActivityThread's static
 * sPermissionManager field, so code reading that field reaches the hook too. Attribution-source
 * calls have ArgFixer.injectAttributionState applied first. Two queries sanitize the package and,
 * when isFakeLocationEnable() holds, answer true for coarse or fine location without calling the
 * service. addOnPermissionsChangeListener is hooked only when BuildCompat.isT() is true.
 */
package android.hook;

import android.Manifest;

import com.jalsatix.virtual.tool.compat.BuildCompat;

import java.lang.reflect.Method;

public class PermissionManagerHook
        extends BinderInterfaceProxy {
    /**
     * args[1] must be the permission name. sanitizePackageArgs runs before the check, so the
     * fallback method.invoke receives the fixed arguments. For ("pkg", ACCESS_FINE_LOCATION) with
     * fake location on, the result is true and the service is never called.
     */
    protected final MethodInvoker coarseLocationInvoker = new MethodInvoker() {

        @Override
        public Object call(Object who, Method method, Object... args) throws Throwable {
            ArgFixer.sanitizePackageArgs(args);
            String permission = (String) args[1];
            if (isFakeLocationEnable()
                    && (Manifest.permission.ACCESS_COARSE_LOCATION.equals(permission)
                    || Manifest.permission.ACCESS_FINE_LOCATION.equals(permission))) {
                return true;
            }

            return method.invoke(who, args);
        }
    };
    /**
     * Registered for isPermissionRevokedByPolicy; the same location rule returns true here.
     */
    protected final MethodInvoker fineLocationInvoker = new MethodInvoker() {

        @Override
        public Object call(Object who, Method method, Object... args) throws Throwable {
            ArgFixer.sanitizePackageArgs(args);

            String permission = (String) args[1];
            if (isFakeLocationEnable()
                    && (Manifest.permission.ACCESS_COARSE_LOCATION.equals(permission)
                    || Manifest.permission.ACCESS_FINE_LOCATION.equals(permission))) {
                return true;
            }

            return method.invoke(who, args);
        }
    };

    private static Object invokeSanitized(Object o, Method method, Object[] os) throws Throwable {
        ArgFixer.injectAttributionState(os);
        return method.invoke(o, os);
    }

    private static final String SERVICE_NAME = "permissionmgr";
    private static final String INTERFACE_NAME = "android.permission.IPermissionManager";

    public PermissionManagerHook() {
        super(INTERFACE_NAME, SERVICE_NAME);
    }

    protected final MethodInvoker attributionInvoker = (who, method, args) -> invokeSanitized(who, method, args);
    /** The listener carries no caller package, uid or user, so the call goes on as it is. */
    protected final MethodInvoker permissionListener = passThrough;

    @Override
    protected void registerHooks() {
        add("registerAttributionSource", attributionInvoker);
        add("isRegisteredAttributionSource", attributionInvoker);
        add("revokePostNotificationPermissionWithoutKillForTest", passThrough);
        if (BuildCompat.isT()) {
            add("addOnPermissionsChangeListener", permissionListener);
        }
        add("addAllowlistedRestrictedPermission", passThrough);
        add("getAllowlistedRestrictedPermissions", passThrough);
        add("grantRuntimePermission", passThrough);
        add("isAutoRevokeExempted", passThrough);
        add("isPermissionRevokedByPolicy", fineLocationInvoker);
        add("removeAllowlistedRestrictedPermission", passThrough);
        add("revokeRuntimePermission", passThrough);
        add("setAutoRevokeExempted", passThrough);
        add("startOneTimePermissionSession", passThrough);
        add("stopOneTimePermissionSession", passThrough);
        add("shouldShowRequestPermissionRationale", coarseLocationInvoker);
    }

    @Override
    public void inject() throws Throwable {
        // super.inject installs the proxy for the service first; the static field then receives
        // the same getProxyInterface() value.
        super.inject();
        AidlUtils.trySetStaticField(ActivityThreadFields.sPermissionManager, getProxyInterface());
    }
}
