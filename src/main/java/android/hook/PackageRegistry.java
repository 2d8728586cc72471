/*
 * Holds the process-wide map from package name to PackageRecord, with each record's
 * PackageSettings kept in its extras field. addPackage and removePackage change the map and notify
 * PackageService under the same lock, so those listeners run while the lock is held.
 */
package android.hook;

import androidx.collection.ArrayMap;

import com.jalsatix.virtual.tool.compat.UserHandleCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Global table of packages by name. Every access except getPackageNames holds
 * PackageService.packagesLock.
 */
public class PackageRegistry {
    static final ArrayMap<String, PackageRecord> packagesByName = new ArrayMap<>();

    public static int getPackageCount() {
        synchronized (PackageService.packagesLock) {
            return packagesByName.size();
        }
    }

    public static PackageRecord parsePackage(File file) throws Throwable {
        // Parsing goes to PackageLoader, and the parsed record is not added to the map here.
        return PackageLoader.parse(file);
    }

    public static PackageRecord getPackage(String packageName) {
        synchronized (PackageService.packagesLock) {
            return packagesByName.get(packageName);
        }
    }

    public static List<PackageRecord> getPackagesForAppId(int appId) {
        List<PackageRecord> result = new ArrayList<>();
        synchronized (PackageService.packagesLock) {
            for (PackageRecord packageRecord : packagesByName.values()) {
                // Compares only the app-id part of each uid, so appId must be an app id, not a full
                // uid.
                if (UserHandleCompat.getAppId(packageRecord.applicationInfo.uid) == appId) {
                    result.add(packageRecord);
                }
            }
        }
        return result;
    }

    public static void addPackage(PackageRecord packageRecord, PackageSettings packageSettings) {
        synchronized (PackageService.packagesLock) {
            // Settings are attached, the record is stored and extras is set before onPackageAdded
            // runs, so the listener sees a complete entry.
            PackageLoader.attachSettings(packageSettings, packageRecord);
            packagesByName.put(packageRecord.packageName, packageRecord);
            packageRecord.extras = packageSettings;
            PackageService.get().onPackageAdded(packageRecord);
        }
    }

    public static PackageSettings getSettings(String packageName) {
        synchronized (PackageService.packagesLock) {
            PackageRecord packageRecord = packagesByName.get(packageName);
            if (packageRecord != null) {
                // Returns null for an unknown package. The cast depends on addPackage having
                // stored PackageSettings in extras.
                return (PackageSettings) packageRecord.extras;
            } else {
                return null;
            }
        }
    }

    public static Set<String> getPackageNames() {
        // Returns the map's live key view, so later additions and removals show through it.
        return packagesByName.keySet();
    }

    public static PackageRecord removePackage(String packageName) {
        synchronized (PackageService.packagesLock) {
            // The listener is told before the record leaves the map, so it can still look the
            // record up by name. The method returns the removed record, or null.
            PackageService.get().onPackageRemoved(packageName);
            return packagesByName.remove(packageName);
        }
    }
}
