/*
 * Adapts the sandbox's PackageObserver callbacks to a launcher's app-change listener, which is
 * held as a plain Object. Only the callbacks that carry a user id are forwarded. Each goes through
 * a reflective method reference in OnAppsChangedListenerRefs, with the user id turned into a
 * UserHandle. When a reference is null, that event is dropped without error. The callbacks without
 * a user id do nothing.
 */
package android.hook;

import com.jalsatix.virtual.core.callbacks.PackageObserver;
import com.jalsatix.virtual.tool.compat.UserHandleCompat;

class PackageObserverProxy extends PackageObserver {

    /**
     * Receives every forwarded call; LauncherAppsHook also uses it as the key this proxy is cached
     * under.
     */
    private final Object listener;

    public PackageObserverProxy(Object listener) {
        this.listener = listener;
    }

    @Override
    public void onPackageInstalled(String basePackageName) {
    }

    @Override
    public void onPackageInstalledAsUser(int userId, String packageName) {
        if (OnAppsChangedListenerRefs.onPackageAdded != null) {
            OnAppsChangedListenerRefs.onPackageAdded.call(this.listener, UserHandleCompat.of(userId), packageName);
        }
    }

    @Override
    public void onPackageUninstalled(String basePackageName) {
    }

    @Override
    public void onPackageUninstalledAsUser(int userId, String packageName) {
        if (OnAppsChangedListenerRefs.onPackageRemoved != null) {
            OnAppsChangedListenerRefs.onPackageRemoved.call(this.listener, UserHandleCompat.of(userId), packageName);
        }
    }

    @Override
    public void onPackageUpdate(String packageName) {
    }

    @Override
    public void onPackageUpdateAsUser(int userId, String packageName) {
        if (OnAppsChangedListenerRefs.onPackageChanged != null) {
            OnAppsChangedListenerRefs.onPackageChanged.call(this.listener, UserHandleCompat.of(userId), packageName);
        }
    }

    @Override
    public void onPackagesAvailable(int userId, String[] packageNames, boolean replacing) {
        if (OnAppsChangedListenerRefs.onPackagesAvailable != null) {
            OnAppsChangedListenerRefs.onPackagesAvailable.call(this.listener, UserHandleCompat.of(userId), packageNames, replacing);
        }
    }

    @Override
    public void onPackagesUnavailable(int userId, String[] packageNames, boolean replacing) {
        if (OnAppsChangedListenerRefs.onPackagesUnavailable != null) {
            OnAppsChangedListenerRefs.onPackagesUnavailable.call(this.listener, UserHandleCompat.of(userId), packageNames, replacing);
        }
    }
}
