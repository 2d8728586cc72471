/*
 * Binds the static PACKAGE_MANAGER_SINGLETON field of the HwPackageManager class for reflective
 * access.
 */
package android.hook;

public class HwPackageManagerRef {
    public static Class<?> TYPE = ReflectionHelper.bindClassByName(HwPackageManagerRef.class, "com.huawei.android.content.pm.HwPackageManager");
    public static RefStaticField<Object> PACKAGE_MANAGER_SINGLETON;
}
