/*
 * Binds the apiPreCache(PackageManager) method declared by the IHwApiCacheManagerEx interface for
 * reflective invocation.
 */
package android.hook;

import android.content.pm.PackageManager;

public class IHwApiCacheManagerExRef {
    public static Class<?> TYPE = ReflectionHelper.bindClassByName(IHwApiCacheManagerExRef.class, "android.common.IHwApiCacheManagerEx");
    @ParamTypes(a = PackageManager.class)
    public static RefMethod<Void> apiPreCache;
}
