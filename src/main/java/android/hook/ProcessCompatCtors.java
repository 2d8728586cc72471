package android.hook;

/**
 * Mirror of android.content.pm.PackageUserState (before T).
 */
public class ProcessCompatCtors {
    public static Class<?> TYPE = ReflectionHelper.bindClassByName(ProcessCompatCtors.class, "android.content.pm.PackageUserState");
    public static RefConstructor<Object> ctor;
}
