/*
 * Binds, by name, the runtime class of FrameworkPackageUserState and a handle to its static
 * DEFAULT field.
 */
package android.hook;

/**
 * Mirror of android.content.pm.pkg.FrameworkPackageUserState (from T).
 */
public class FrameworkPackageUserStateRef {
    public static Class<?> TYPE = ReflectionHelper.bindClassByName(FrameworkPackageUserStateRef.class, "android.content.pm.pkg.FrameworkPackageUserState");
    public static RefStaticField<Object> DEFAULT;
}
