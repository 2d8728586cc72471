/*
 * Binds reflective handles on hihonor's HwApiCacheMangerEx: its PackageManager field,
 * apiPreCache(PackageManager), and the static getDefault accessor and sInstance field. All stay
 * null if the class is missing.
 */
package android.hook;

import android.content.pm.PackageManager;

public class HonorApiCacheManagerExRef {
    public static Class<?> TYPE = ReflectionHelper.bindClassByName(HonorApiCacheManagerExRef.class, "hihonor.android.app.HwApiCacheMangerEx");
    public static RefField<PackageManager> mPkg;
    @ParamTypes(a = PackageManager.class)
    public static RefMethod<Void> apiPreCache;
    public static RefStaticMethod<Object> getDefault;
    public static RefStaticField<Object> sInstance;
}
