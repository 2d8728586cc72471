/*
 * Binds openRanging on the IUwbAdapter service "uwb" to sanitizeAttribution.
 */
package android.hook;

public class UwbHook extends BinderInterfaceProxy {

    private static final String SERVICE_NAME = "uwb";

    public UwbHook() {
        super("android.uwb.IUwbAdapter", SERVICE_NAME, true);
    }



    @Override
    protected void registerHooks() {
        add("openRanging", sanitizeAttribution);
    }
}
