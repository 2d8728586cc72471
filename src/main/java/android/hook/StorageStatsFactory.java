package android.hook;

import android.app.usage.StorageStats;

import com.jalsatix.virtual.core.api.VPackageManager;
import com.jalsatix.virtual.models.InstalledAppInfo;

import java.io.File;
import java.nio.file.Files;

/**
 * A guest app's StorageStats, measured in the sandbox's folders: the code is its installed folder,
 * the data its data folder and its external data folder, the cache their cache folders. As in
 * the framework, the data bytes hold the cache bytes and the cache bytes the external cache.
 */
public class StorageStatsFactory {
    public static StorageStats create(String packageName, int userId) {
        StorageStats stats = new StorageStats();
        InstalledAppInfo info = VPackageManager.get().getInstalledAppInfo(packageName, 0);
        if (info != null) {
            stats.codeBytes = sizeOf(new File(info.installedDir));
        }
        File data = LibraryPaths.getAppDataDir(userId, packageName);
        File external = LibraryPaths.getMockExternalDataDir(userId, packageName);
        stats.externalCacheBytes = sizeOf(new File(external, "cache"));
        stats.cacheBytes = sizeOf(new File(data, "cache")) + sizeOf(new File(data, "code_cache"))
                + stats.externalCacheBytes;
        stats.dataBytes = sizeOf(data) + sizeOf(external);
        return stats;
    }

    /** Bytes of the file or of all files below the folder; links are not followed. */
    private static long sizeOf(File file) {
        if (Files.isSymbolicLink(file.toPath())) {
            return 0;
        }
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
