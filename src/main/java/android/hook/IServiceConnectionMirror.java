package android.hook;

/**
 * Mirror of android.app.IServiceConnection; connectedO is the (ComponentName, IBinder, boolean)
 * form that O introduced, connected the (ComponentName, IBinder) form before it.
 */
public class IServiceConnectionMirror {
    public static Class<?> TYPE = ReflectionHelper.bindClassByName(IServiceConnectionMirror.class, "android.app.IServiceConnection");
    @Name(a = "connected")
    @ParamClassNames(a = {"android.content.ComponentName", "android.os.IBinder", "boolean"})
    public static RefMethod<Void> connectedO;
    @Name(a = "connected")
    @ParamClassNames(a = {"android.content.ComponentName", "android.os.IBinder"})
    public static RefMethod<Void> connected;
}
