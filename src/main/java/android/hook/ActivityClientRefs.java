package android.hook;

/**
 * Mirror of android.app.ActivityThread's lookups of activity client records by token.
 */
public class ActivityClientRefs {
    public static Class<?> TYPE = ReflectionHelper.bindClassByName(ActivityClientRefs.class, "android.app.ActivityThread");
    @ParamClassNames(a = {"android.os.IBinder"})
    public static RefMethod<Object> getActivityClient;
    @ParamClassNames(a = {"android.os.IBinder"})
    public static RefMethod<Object> getLaunchingActivity;
}
