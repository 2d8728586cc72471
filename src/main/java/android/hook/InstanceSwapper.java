package android.hook;

import com.jalsatix.virtual.tool.utils.SLog;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.function.Predicate;

/**
 * Takes an old hook out of a chain that other code built around it: in the fields of holder (the
 * object that now wraps it), each instance of type that matches is replaced.
 */
public class InstanceSwapper {
    private static final String TAG = "InstanceSwapper";

    public static <T> void swap(Class<T> type, Object holder, T replacement, Predicate<T> match) {
        for (Class<?> c = holder != null ? holder.getClass() : null; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) || !type.isAssignableFrom(field.getType())) {
                    continue;
                }
                try {
                    field.setAccessible(true);
                    Object value = field.get(holder);
                    if (value != null && value != holder && match.test(type.cast(value))) {
                        field.set(holder, replacement);
                    }
                } catch (ReflectiveOperationException | RuntimeException e) {
                    SLog.w(TAG, "swap %s: %s", field, e);
                }
            }
        }
    }

    /** The matching instances are dropped (set to null). */
    public static <T> void swapInstances(Class<T> type, Object holder, Predicate<T> match) {
        swap(type, holder, null, match);
    }
}
