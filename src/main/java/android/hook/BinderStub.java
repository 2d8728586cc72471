package android.hook;

/**
 * Mirror of android.app.IApplicationThread, a hand-written binder interface up to API 25.
 */
public class BinderStub {
    public static Class<?> TYPE = ReflectionHelper.bindClassByName(BinderStub.class, "android.app.IApplicationThread");
}
