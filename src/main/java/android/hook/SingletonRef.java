/*
 * Reflection handles for android.util.Singleton's cached mInstance field and its get method.
 */
package android.hook;

/**
 * Mirror of android.util.Singleton.
 */
public class SingletonRef {
    public static Class<?> TYPE = ReflectionHelper.bindClassByName(SingletonRef.class, "android.util.Singleton");
    public static RefField<Object> mInstance;
    public static RefMethod<Object> get;
}
