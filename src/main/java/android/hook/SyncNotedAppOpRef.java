package android.hook;

import android.app.SyncNotedAppOp;

/**
 * Mirror of android.app.SyncNotedAppOp.
 */
public class SyncNotedAppOpRef {
    public static Class<?> TYPE = ReflectionHelper.bindClass(SyncNotedAppOpRef.class, SyncNotedAppOp.class);
    public static RefField<Integer> mOpMode;
}
