/*
 * Binds a reflective handle to LauncherApps' mService field, the binder interface the manager
 * calls through.
 */
package android.hook;

import android.content.pm.LauncherApps;
import android.os.IInterface;

/**
 * Mirror of android.content.pm.LauncherApps.
 */
public class LauncherAppsRefs {
    public static Class<?> TYPE = ReflectionHelper.bindClass(LauncherAppsRefs.class, LauncherApps.class);
    public static RefField<IInterface> mService;
}
