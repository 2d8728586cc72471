/*
 * Reuses every AppOpsHook handler for the ISmtOpsService interface under the smtops service name,
 * and isAvailable reports whether that interface class exists.
 */
package android.hook;

public class SmtOpsHook extends AppOpsHook {

    private static final String SMT_OPS_INTERFACE = "com.android.internal.app.ISmtOpsService";

    public SmtOpsHook() {
        super(SMT_OPS_INTERFACE, "smtops");
    }

    public static boolean isAvailable() {
        return AidlUtils.classExists(SMT_OPS_INTERFACE);
    }
}
