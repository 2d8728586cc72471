package android.hook;

import android.location.Location;
import android.net.wifi.ScanResult;
import android.os.Parcel;

import com.jalsatix.virtual.models.CellData;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The sandbox's location service (server process): per user and app, the fake-location mode, the
 * location, the serving cell and the Wi-Fi scan results. They are saved beside the package list
 * on every change and read back when the service is created.
 */
public class VirtualLocationService extends ILocationService.Stub {
    private final Map<String, Entry> entries = new HashMap<>();
    private final LocationFile file = new LocationFile();

    public VirtualLocationService() {
        file.load();
    }

    private static class Entry {
        int mode;
        Location location;
        CellData cell;
        List<ScanResult> scanResults;
    }

    private static String keyOf(int userId, String packageName) {
        return userId + "/" + packageName;
    }

    /** Layout: entry count, then per entry its key, mode, location, cell and scan results. */
    private class LocationFile extends SettingsSection {
        LocationFile() {
            super(new File(LibraryPaths.getPackageListFile().getParentFile(), "location.ini"));
        }

        @Override
        public int getVersion() {
            return 1;
        }

        @Override
        public void readFromParcel(Parcel parcel, int version) {
            for (int count = parcel.readInt(); count > 0; count--) {
                String key = parcel.readString();
                Entry entry = new Entry();
                entry.mode = parcel.readInt();
                entry.location = parcel.readTypedObject(Location.CREATOR);
                entry.cell = parcel.readTypedObject(CellData.CREATOR);
                entry.scanResults = parcel.createTypedArrayList(ScanResult.CREATOR);
                entries.put(key, entry);
            }
        }

        @Override
        public void writeToParcel(Parcel parcel) {
            parcel.writeInt(entries.size());
            for (Map.Entry<String, Entry> item : entries.entrySet()) {
                Entry entry = item.getValue();
                parcel.writeString(item.getKey());
                parcel.writeInt(entry.mode);
                parcel.writeTypedObject(entry.location, 0);
                parcel.writeTypedObject(entry.cell, 0);
                parcel.writeTypedList(entry.scanResults);
            }
        }
    }

    private Entry get(int userId, String packageName) {
        return entries.get(keyOf(userId, packageName));
    }

    private Entry getOrCreate(int userId, String packageName) {
        Entry entry = get(userId, packageName);
        if (entry == null) {
            entry = new Entry();
            entries.put(keyOf(userId, packageName), entry);
        }
        return entry;
    }

    @Override
    public synchronized int getMode(int userId, String packageName) {
        Entry entry = get(userId, packageName);
        return entry != null ? entry.mode : 0;
    }

    @Override
    public synchronized void setMode(int userId, String packageName, int mode) {
        getOrCreate(userId, packageName).mode = mode;
        file.save();
    }

    @Override
    public synchronized Location getLocation(int userId, String packageName) {
        Entry entry = get(userId, packageName);
        return entry != null ? entry.location : null;
    }

    @Override
    public synchronized void setLocation(int userId, String packageName, Location location) {
        getOrCreate(userId, packageName).location = location;
        file.save();
    }

    @Override
    public synchronized CellData getCell(int userId, String packageName) {
        Entry entry = get(userId, packageName);
        return entry != null ? entry.cell : null;
    }

    @Override
    public synchronized void setCell(int userId, String packageName, CellData cell) {
        getOrCreate(userId, packageName).cell = cell;
        file.save();
    }

    @Override
    public synchronized List<ScanResult> getScanResults(int userId, String packageName) {
        Entry entry = get(userId, packageName);
        return entry != null ? entry.scanResults : null;
    }

    @Override
    public synchronized void setScanResults(int userId, String packageName, List<ScanResult> results) {
        getOrCreate(userId, packageName).scanResults = results;
        file.save();
    }
}
