package android.hook;

/**
 * Mirror of android.app.ApplicationPackageManager's cache switch.
 */
public class HookCaches {
    public static Class<?> TYPE = ReflectionHelper.bindClassByName(HookCaches.class, "android.app.ApplicationPackageManager");
    public static RefStaticMethod<Void> disableGetPackagesForUidCache;
}
