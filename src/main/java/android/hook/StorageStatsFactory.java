package android.hook;

import android.app.usage.StorageStats;

import com.jalsatix.virtual.core.api.VPackageManager;
import com.jalsatix.virtual.models.InstalledAppInfo;

import java.io.File;

/**
 * The storage a sandbox package takes, counted from its install folder and its data folder for
 * the user.
 */
public class StorageStatsFactory {
    public static StorageStats create(String packageName, int userId) {
        StorageStats stats = new StorageStats();
        InstalledAppInfo info = VPackageManager.get().getInstalledAppInfo(packageName, 0);
        if (info != null) {
            File dataDir = LibraryPaths.getAppDataDir(userId, packageName);
            stats.codeBytes = sizeOf(new File(info.installedDir));
            stats.cacheBytes = sizeOf(new File(dataDir, "cache")) + sizeOf(new File(dataDir, "code_cache"));
            stats.dataBytes = sizeOf(dataDir);
        }
        return stats;
    }

    private static long sizeOf(File file) {
        File[] children = file.listFiles();
        if (children == null) {
            return file.isFile() ? file.length() : 0;
        }
        long size = 0;
        for (File child : children) {
            size += sizeOf(child);
        }
        return size;
    }
}
