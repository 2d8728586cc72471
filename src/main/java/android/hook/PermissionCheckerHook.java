/*
 * Hooks the permission checker service so that checkPermission, finishDataDelivery and checkOp
 * each go through injectAttributionState before reaching the system.
 */
package android.hook;

public class PermissionCheckerHook
        extends BinderInterfaceProxy {
    private static final String SERVICE_NAME = "permission_checker";
    private static final String INTERFACE_NAME = "android.permission.IPermissionChecker";

    public PermissionCheckerHook() {
        super(INTERFACE_NAME, SERVICE_NAME);
    }

    @Override
    protected void registerHooks() {
        add("checkPermission", injectAttributionState);
        add("finishDataDelivery", injectAttributionState);
        add("checkOp", injectAttributionState);
    }
}
