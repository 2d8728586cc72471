/*
 * Binds the static os field of libcore.io.Libcore for reflective access.
 */
package android.hook;

public class LibcoreRef {
    public static Class<?> TYPE = ReflectionHelper.bindClassByName(LibcoreRef.class, "libcore.io.Libcore");
    public static RefStaticField<Object> os;
}
