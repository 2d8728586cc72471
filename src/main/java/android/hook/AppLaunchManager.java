package android.hook;

public class AppLaunchManager extends ShortcutManager2.Stub {
    /**
     * One shared instance, created through Lazy. Obtain it through getInstance.
     */
    private static final Lazy<AppLaunchManager> INSTANCE = new Lazy<>(AppLaunchManager::new);

    public static AppLaunchManager getInstance() {
        return INSTANCE.get();
    }
}
