/*
 * Binds a reflective handle to ContextImpl's mPackageInfo field, finding the class by name.
 */
package android.hook;

/**
 * Mirror of android.app.ContextImpl's LoadedApk.
 */
public class LoadedApkRefs {
    public static Class<?> TYPE = ReflectionHelper.bindClassByName(LoadedApkRefs.class, "android.app.ContextImpl");
    public static RefField<Object> mPackageInfo;
}
