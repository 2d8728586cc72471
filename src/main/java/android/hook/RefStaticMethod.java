/*
 * Wraps a static method resolved like RefMethod but restricted to static candidates. call prints
 * any failure and returns null, so a null result looks the same as a method that returned null.
 * callWithException rethrows the target's own exception.
 */
package android.hook;

import com.jalsatix.virtual.tool.utils.SLog;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public class RefStaticMethod<T> extends RefMethodBase<T> {

    public RefStaticMethod(Class<?> clazz, Field field) throws NoSuchMethodException {
        super(clazz, field);
        if (SLog.OPEN_LOG && !Modifier.isStatic(method.getModifiers())) {
            SLog.w("RefStaticMethod", "method isn't static");
        }
    }

    public T call(Object... args) {
        Throwable th;
        try {
            // When the target threw, its own exception is printed rather than the wrapper.
            return (T) method.invoke(null, args);
        } catch (InvocationTargetException e) {
            if (e.getCause() != null) {
                th = e.getCause();
            } else {
                e.printStackTrace();
                return null;
            }
        } catch (Throwable e) {
            th = e;
        }
        th.printStackTrace();
        return null;
    }

    @Override
    protected boolean matches(Method method) {
        // Instance methods are skipped during the name-only search. Explicit parameter types
        // bypass this and only trigger the warning in the constructor.
        if (!Modifier.isStatic(method.getModifiers())) {
            return false;
        }
        return super.matches(method);
    }

    public T callWithException(Object... args) throws Throwable {
        try {
            return (T) method.invoke(null, args);
        } catch (InvocationTargetException e) {
            if (e.getCause() != null) {
                throw e.getCause();
            }
            throw e;
        }
    }
}
