/*
 * Reads and writes the package list file as a SettingsSection: a four-character header, then a
 * count and one PackageSettings per package. Loading hands each parsed entry to
 * PackageSettingsStore.loadPackage and sets upgraded when any entry needs writing back. Writing
 * takes the settings from the records in PackageRegistry.
 */
package android.hook;

import android.os.Parcel;

import com.jalsatix.virtual.tool.utils.SLog;

import java.util.Arrays;

class PackageSettingsSerializer extends SettingsSection {
    private static final char[] MAGIC = {'v', 'p', 'k', 'g'};
    static final int VERSION = 8;
    private final PackageSettingsStore packageStore;
    /**
     * Set by readFromParcel when data came from a version below 5, when loadPackage returned
     * false, or when an entry's changed flag was set.
     */
    public boolean upgraded = false;
    private static final String TAG = "PackageParser";

    PackageSettingsSerializer(PackageSettingsStore packageStore) {
        super(LibraryPaths.getPackageListFile());
        this.packageStore = packageStore;
    }

    @Override
    public void writeHeader(Parcel parcel) {
        parcel.writeCharArray(MAGIC);
    }

    @Override
    public void readFromParcel(Parcel parcel, int version) {
        for (int size = parcel.readInt(); size > 0; size--) {
            PackageSettings packageSettings;
            // Both branches parse the same way; the older format differs only in setting upgraded
            // and in its log message.
            if (version < 5) {
                this.upgraded = true;
                try {
                    packageSettings = new PackageSettings(version, parcel);
                } catch (Throwable th) {
                    SLog.e(TAG, "load package settings error:%s", SLog.getStackTraceString(th));
                    // A failed entry is logged and skipped, and the loop goes on with the next
                    // count.
                    continue;
                }
            } else {
                try {
                    packageSettings = new PackageSettings(version, parcel);
                } catch (Throwable th) {
                    SLog.e(TAG, "load package settings new error:%s", SLog.getStackTraceString(th));
                    continue;
                }
            }
            if (!this.packageStore.loadPackage(packageSettings) || packageSettings.changed) {
                this.upgraded = true;
            }
        }
    }

    @Override
    public int getVersion() {
        return VERSION;
    }

    @Override
    public boolean checkHeader(Parcel parcel) {
        // createCharArray reads a length-prefixed array, the same form writeCharArray writes in
        // writeHeader.
        return Arrays.equals(parcel.createCharArray(), MAGIC);
    }

    @Override
    public void deleteSettings() {
        getFile().delete();
        this.packageStore.onSettingsDeleted();
    }

    @Override
    public void writeToParcel(Parcel parcel) {
        synchronized (PackageRegistry.packagesByName) {
            // The count written equals the number of records in the loop, matching the count
            // readFromParcel reads first. Every record's extras must hold PackageSettings.
            parcel.writeInt(PackageRegistry.packagesByName.size());
            for (PackageRecord packageRecord : PackageRegistry.packagesByName.values()) {
                ((PackageSettings) packageRecord.extras).writeToParcel(parcel, 0);
            }
        }
    }
}
