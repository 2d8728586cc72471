/*
 * Access to a static field through a null receiver. set and get turn every failure into false or
 * null, and getOrThrow propagates it. RefBase's declared-only lookup and Name alias handling
 * apply.
 */
package android.hook;

import java.lang.reflect.Field;

public class RefStaticField<T> extends RefBase<T> {

    public RefStaticField(Class<?> clazz, Field field) throws NoSuchFieldException {
        super(clazz, field);
    }

    public boolean set(T value) {
        try {
            field.set(null, value);
            return true;
        } catch (Throwable ignore) {
        }
        return false;
    }

    public T get() {
        try {
            return (T) field.get(null);
        } catch (Throwable ignore) {
        }
        return null;
    }

    public T getOrThrow() throws Throwable {
        return (T) field.get(null);
    }

}
