package android.hook;

import android.os.IInterface;
import android.os.health.SystemHealthManager;

/**
 * Mirror of android.os.health.SystemHealthManager.
 */
public class SystemHealthManagerRef {
    public static Class<?> TYPE = ReflectionHelper.bindClass(SystemHealthManagerRef.class, SystemHealthManager.class);
    public static RefField<IInterface> mBatteryStats;
}
