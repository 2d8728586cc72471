package android.hook;

import android.content.pm.PackageManager;

import java.lang.reflect.Field;

/**
 * Reaches the IPackageManager binder interface that a context's PackageManager
 * (ApplicationPackageManager) keeps in its mPM field.
 */
public class PackageManagerProxy {
    public static Object getIPackageManager(PackageManager packageManager) {
        for (Class<?> type = packageManager.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField("mPM");
                field.setAccessible(true);
                return field.get(packageManager);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                return null;
            }
        }
        return null;
    }
}
