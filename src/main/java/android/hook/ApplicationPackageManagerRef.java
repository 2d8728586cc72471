/*
 * Exposes ApplicationPackageManager's static disableGetPackagesForUidCache method as a reflective
 * handle that returns nothing.
 */
package android.hook;

/**
 * Mirror of android.app.ApplicationPackageManager's cache switch.
 */
public class ApplicationPackageManagerRef {
    public static Class<?> TYPE = ReflectionHelper.bindClassByName(ApplicationPackageManagerRef.class, "android.app.ApplicationPackageManager");
    public static RefStaticMethod<Void> disableGetPackagesForUidCache;
}
