/*
 * Generic wrapper over one instance field. set and get swallow every exception and return false or
 * null, while getOrThrow propagates it. The cast to T is unchecked, so a wrong T fails only where
 * the caller uses the value.
 */
package android.hook;

import java.lang.reflect.Field;

public class RefField<T> extends RefBase<T> {

    public RefField(Class<?> clazz, String name) throws NoSuchFieldException {
        super(clazz, name);
    }

    public RefField(Class<?> clazz, Field field) throws NoSuchFieldException {
        super(clazz, field);
    }

    public RefField(Field field) {
        super(field);
    }

    public boolean set(Object receiver, T value) {
        try {
            field.set(receiver, value);
            return true;
        } catch (Exception e) {
        }
        return false;
    }

    public T get(Object receiver) {
        try {
            return (T) field.get(receiver);
        } catch (Exception e) {
        }
        return null;
    }

    public T getOrThrow(Object receiver) throws Throwable {
        return (T) field.get(receiver);
    }

}
