package android.hook;

import java.lang.reflect.Method;

/**
 * Some binder methods answer through an AndroidFuture instead of a plain value.
 */
final class FutureCompat {

    private FutureCompat() {
    }

    /**
     * A future already completed with the value; null where AndroidFuture is absent.
     */
    static Object toFuture(Object value) {
        if (AndroidFutureRef.completedFuture == null) {
            return null;
        }
        return AndroidFutureRef.completedFuture.call(value);
    }

    static boolean returnsFuture(Method method) {
        return AndroidFutureRef.TYPE != null && AndroidFutureRef.TYPE.isAssignableFrom(method.getReturnType());
    }
}
