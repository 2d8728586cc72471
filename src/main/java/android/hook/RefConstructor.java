/*
 * Resolves one declared constructor of clazz from the parameter types annotated on field, and
 * makes it accessible once so that instances can be created reflectively.
 */
package android.hook;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;

public class RefConstructor<T> {

    private final Constructor<?> constructor;

    public RefConstructor(Class<?> clazz, Field field) throws NoSuchMethodException {
        Class<?>[] params = null;
        try {
            // An unresolvable type name surfaces as IllegalArgumentException and is rethrown as
            // NoSuchMethodException, as the method lookups do.
            params = RefTypes.getParamTypes(field);
        } catch (IllegalArgumentException e) {
            throw new NoSuchMethodException(clazz.getName() + "'s <init> parameter type is null");
        }
        // Having no annotation and having an empty list both select the no-arg constructor.
        if (params == null || params.length <= 0) {
            constructor = clazz.getDeclaredConstructor();
        } else {
            constructor = clazz.getDeclaredConstructor(params);
        }
        if (!constructor.isAccessible()) {
            constructor.setAccessible(true);
        }
    }

    public T newInstance(Object... args) {
        try {
            // Any failure, including an exception thrown by the constructor itself, yields null.
            // newInstanceOrThrow propagates the failure instead.
            return (T) constructor.newInstance(args);
        } catch (Exception e) {
        }
        return null;
    }

    public T newInstanceOrThrow(Object... args) throws IllegalAccessException, InvocationTargetException, InstantiationException {
        try {
            return (T) constructor.newInstance(args);
        } catch (Exception e) {
            throw e;
        }
    }


    public T newInstanceDefault() {
        try {
            return (T) constructor.newInstance();
        } catch (Exception e) {
        }
        return null;
    }

    public Constructor<?> getConstructor() {
        return constructor;
    }
}
