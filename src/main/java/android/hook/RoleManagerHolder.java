/*
 * Binds RoleManager by its class rather than by name, and exposes its mService field, typed as a
 * binder interface.
 */
package android.hook;

import android.app.role.RoleManager;
import android.os.IInterface;

/**
 * Mirror of android.app.role.RoleManager.
 */
public class RoleManagerHolder {
    public static Class<?> TYPE = ReflectionHelper.bindClass(RoleManagerHolder.class, RoleManager.class);
    public static RefField<IInterface> mService;
}
