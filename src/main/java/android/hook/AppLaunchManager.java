/*
 * Records in memory which package and user pairs have been opened and answers queries about them
 * over the IAppLaunch Binder interface, as a lazily created singleton.
 */
package android.hook;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AppLaunchManager extends IAppLaunch.Stub {
    private static final Lazy<AppLaunchManager> INSTANCE = new Lazy<>(AppLaunchManager::new);

    /** The apps opened since the server started, as package and user. */
    private final Set<String> launched = ConcurrentHashMap.newKeySet();

    public static AppLaunchManager getInstance() {
        return INSTANCE.get();
    }

    @Override
    public boolean isLaunched(String packageName, int userId) {
        // The key is the user id, a slash, then the package name, e.g. 0/com.a; onAppOpened builds
        // it the same way.
        return launched.contains(userId + "/" + packageName);
    }

    @Override
    public void onAppOpened(String packageName, int userId) {
        launched.add(userId + "/" + packageName);
    }
}
