package android.hook;

/**
 * Mirror of android.os.Process' process name in argv[0].
 */
public class Argv0Reflect {
    public static Class<?> TYPE = ReflectionHelper.bindClass(Argv0Reflect.class, android.os.Process.class);
    @ParamTypes(a = {String.class})
    public static RefStaticMethod<Void> setArgV0;
}
