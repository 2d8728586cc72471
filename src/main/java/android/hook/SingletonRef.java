package android.hook;

/**
 * Mirror of android.util.Singleton.
 */
public class FieldAccessor {
    public static Class<?> TYPE = ReflectionHelper.bindClassByName(FieldAccessor.class, "android.util.Singleton");
    public static RefField<Object> mInstance;
    public static RefMethod<Object> get;
}
