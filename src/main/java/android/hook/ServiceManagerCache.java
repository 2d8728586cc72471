/*
 * Reflection handles for ServiceManager's static getService lookup and its sCache map from service
 * names to binders.
 */
package android.hook;

import android.os.IBinder;

import java.util.Map;

/**
 * Mirror of android.os.ServiceManager.
 */
public class ServiceManagerCache {
    public static Class<?> TYPE = ReflectionHelper.bindClassByName(ServiceManagerCache.class, "android.os.ServiceManager");
    public static RefStaticMethod<IBinder> getService;
    public static RefStaticField<Map<String, IBinder>> sCache;
}
