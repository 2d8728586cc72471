package android.hook;

import android.app.SyncNotedAppOp;

/**
 * Mirror of android.app.SyncNotedAppOp.
 */
public class OpModeRefs {
    public static Class<?> TYPE = ReflectionHelper.bindClass(OpModeRefs.class, SyncNotedAppOp.class);
    public static RefField<Integer> mOpMode;
}
