/*
 * Binds the static sDefaultVPS field of the services.security.client VivoPermissionManager class
 * for reflective access.
 */
package android.hook;

public class VivoPermissionManagerRef {
    public static Class<?> TYPE = ReflectionHelper.bindClassByName(VivoPermissionManagerRef.class, "com.vivo.services.security.client.VivoPermissionManager");
    public static RefStaticField<Object> sDefaultVPS;
}
