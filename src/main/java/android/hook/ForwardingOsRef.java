/*
 * Binds reflective access to the os field of libcore's ForwardingOs class.
 */
package android.hook;

public class ForwardingOsRef {
    public static Class<?> TYPE = ReflectionHelper.bindClassByName(ForwardingOsRef.class, "libcore.io.ForwardingOs");
    public static RefField<Object> os;
}
