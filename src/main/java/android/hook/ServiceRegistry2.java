package android.hook;

import android.os.IInterface;
import android.os.health.SystemHealthManager;

/**
 * Mirror of android.os.health.SystemHealthManager.
 */
public class ServiceRegistry2 {
    public static Class<?> TYPE = ReflectionHelper.bindClass(ServiceRegistry2.class, SystemHealthManager.class);
    public static RefField<IInterface> mBatteryStats;
}
