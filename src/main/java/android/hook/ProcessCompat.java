package android.hook;

/**
 * Mirror of android.content.pm.pkg.FrameworkPackageUserState (from T).
 */
public class ProcessCompat {
    public static Class<?> TYPE = ReflectionHelper.bindClassByName(ProcessCompat.class, "android.content.pm.pkg.FrameworkPackageUserState");
    public static RefStaticField<Object> DEFAULT;
}
