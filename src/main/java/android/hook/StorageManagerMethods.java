package android.hook;

import android.os.storage.StorageManager;

/**
 * Mirror of android.os.storage.StorageManager's hidden volume queries.
 */
public class StorageManagerMethods {
    public static Class<?> TYPE = ReflectionHelper.bindClass(StorageManagerMethods.class, StorageManager.class);
    public static RefMethod<String> getVolumeState;
    public static RefMethod<String[]> getVolumePaths;
}
