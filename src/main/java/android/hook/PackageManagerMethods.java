/*
 * Holds reflective handles for three IPackageManager lookups that take long flags and a user id,
 * each pinned to a single overload by ParamClassNames, plus getPackagesForUid.
 */
package android.hook;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

/**
 * Mirror of android.content.pm.IPackageManager's (name, long flags, userId) queries.
 */
public class PackageManagerMethods {
    public static Class<?> TYPE = ReflectionHelper.bindClassByName(PackageManagerMethods.class, "android.content.pm.IPackageManager");
    @ParamClassNames(a = {"java.lang.String", "long", "int"})
    public static RefMethod<ApplicationInfo> getApplicationInfo;
    @ParamClassNames(a = {"java.lang.String", "long", "int"})
    public static RefMethod<PackageInfo> getPackageInfo;
    /**
     * Has the same (long, int) tail as the two lookups above, but is keyed by a VersionedPackage
     * instead of a package name string.
     */
    @ParamClassNames(a = {"android.content.pm.VersionedPackage", "long", "int"})
    public static RefMethod<PackageInfo> getPackageInfoVersioned;
    public static RefMethod<String[]> getPackagesForUid;
}
