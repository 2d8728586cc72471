/*
 * Binds the static sDefaultVPS field of the framework.security VivoPermissionManager class for
 * reflective access.
 */
package android.hook;

public class VivoFrameworkPermissionManagerRef {
    public static Class<?> TYPE = ReflectionHelper.bindClassByName(VivoFrameworkPermissionManagerRef.class, "com.vivo.framework.security.VivoPermissionManager");
    public static RefStaticField<Object> sDefaultVPS;
}
