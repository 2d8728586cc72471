/*
 * Queries volume paths and states from StorageManager through separately resolved methods, giving
 * null or MEDIA_UNKNOWN when a method is missing or fails. The mounted-path list is built by
 * asking each listed path's state and keeping the paths whose state equals MEDIA_MOUNTED.
 */
package android.hook;

import android.content.Context;
import android.os.Environment;
import android.os.storage.StorageManager;

import java.util.ArrayList;

public class StorageVolumeHelper {

    private StorageVolumeHelper() {
    }

    public static String getVolumeState(Context context, String path) {
        StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        return getVolumeState(sm, path);
    }

    /**
     * A null path gives null rather than MEDIA_UNKNOWN; a missing method or any exception from the
     * call gives MEDIA_UNKNOWN, which isVolumeMounted treats as not mounted.
     */
    public static String getVolumeState(StorageManager sm, String path) {
        if (path == null) {
            return null;
        }
        if (StorageManagerMethods.getVolumeState != null) {
            try {
                return StorageManagerMethods.getVolumeState.call(sm, path);
            } catch (Exception e) {
                return Environment.MEDIA_UNKNOWN;
            }
        }
        return Environment.MEDIA_UNKNOWN;
    }

    public static String[] getVolumePaths(Context context) {
        StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        return getVolumePaths(sm);
    }

    /**
     * Null when the method is missing or throws, and getMountedVolumePaths passes that on as null.
     */
    public static String[] getVolumePaths(StorageManager sm) {
        if (StorageManagerMethods.getVolumePaths == null) {
            return null;
        }
        try {
            return StorageManagerMethods.getVolumePaths.call(sm);
        } catch (Throwable e) {
            return null;
        }
    }

    public static ArrayList<String> getMountedVolumePaths(Context context) {
        StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        ArrayList<String> mountedVolumePaths = new ArrayList<>();

        try {
            String[] paths = getVolumePaths(sm);
            // A missing or empty path list gives null rather than an empty list, while paths that
            // are all unmounted give an empty list. Example: paths a and b with only b mounted
            // yields [b].
            if (paths == null || paths.length <= 0) {
                return null;
            }
            for (String path : paths) {
                if (isVolumeMounted(sm, path)) {
                    mountedVolumePaths.add(path);
                }
            }
            return mountedVolumePaths;
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean isVolumeMounted(Context context, String path) {
        return Environment.MEDIA_MOUNTED.equals(getVolumeState(context, path));
    }

    public static boolean isVolumeMounted(StorageManager sm, String path) {
        return Environment.MEDIA_MOUNTED.equals(getVolumeState(sm, path));
    }
}
