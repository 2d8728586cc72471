/*
 * Binds Thread's uncaughtExceptionHandler field for reflective access.
 */
package android.hook;

public class ThreadRef {
    public static Class<?> TYPE = ReflectionHelper.bindClass(ThreadRef.class, Thread.class);
    public static RefField<Thread.UncaughtExceptionHandler> uncaughtExceptionHandler;
}
