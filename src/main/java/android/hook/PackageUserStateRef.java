/*
 * Binds the framework class by name so that ctor can build its instances by reflection.
 */
package android.hook;

/**
 * Mirror of android.content.pm.PackageUserState (before T).
 */
public class PackageUserStateRef {
    public static Class<?> TYPE = ReflectionHelper.bindClassByName(PackageUserStateRef.class, "android.content.pm.PackageUserState");
    public static RefConstructor<Object> ctor;
}
