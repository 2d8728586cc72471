package android.hook;

import android.location.Location;
import android.net.wifi.ScanResult;
import android.os.Parcel;

import com.jalsatix.virtual.models.CellData;
import com.jalsatix.virtual.tool.utils.SLog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The sandbox's location service (server process): per user and app, the fake-location mode, the
 * location, the serving cell and the Wi-Fi scan results. They are saved beside the package list
 * on every change and read back when the service is created.
 */
public class VirtualLocationService extends ILocationService.Stub {
    private static final String TAG = "VirtualLocation";
    private final Map<String, Entry> entries = new HashMap<>();

    public VirtualLocationService() {
        load();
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

    private static File getDataFile() {
        return new File(LibraryPaths.getPackageListFile().getParentFile(), "location.ini");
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
        save();
    }

    @Override
    public synchronized Location getLocation(int userId, String packageName) {
        Entry entry = get(userId, packageName);
        return entry != null ? entry.location : null;
    }

    @Override
    public synchronized void setLocation(int userId, String packageName, Location location) {
        getOrCreate(userId, packageName).location = location;
        save();
    }

    @Override
    public synchronized CellData getCell(int userId, String packageName) {
        Entry entry = get(userId, packageName);
        return entry != null ? entry.cell : null;
    }

    @Override
    public synchronized void setCell(int userId, String packageName, CellData cell) {
        getOrCreate(userId, packageName).cell = cell;
        save();
    }

    @Override
    public synchronized List<ScanResult> getScanResults(int userId, String packageName) {
        Entry entry = get(userId, packageName);
        return entry != null ? entry.scanResults : null;
    }

    @Override
    public synchronized void setScanResults(int userId, String packageName, List<ScanResult> results) {
        getOrCreate(userId, packageName).scanResults = results;
        save();
    }

    /** Layout: entry count, then per entry its key, mode, location, cell and scan results. */
    private void save() {
        Parcel parcel = Parcel.obtain();
        try {
            parcel.writeInt(entries.size());
            for (Map.Entry<String, Entry> item : entries.entrySet()) {
                Entry entry = item.getValue();
                parcel.writeString(item.getKey());
                parcel.writeInt(entry.mode);
                parcel.writeTypedObject(entry.location, 0);
                parcel.writeTypedObject(entry.cell, 0);
                parcel.writeTypedList(entry.scanResults);
            }
            Files.write(getDataFile().toPath(), parcel.marshall());
        } catch (IOException e) {
            SLog.w(TAG, "save error:%s", e);
        } finally {
            parcel.recycle();
        }
    }

    private void load() {
        File file = getDataFile();
        if (!file.exists()) {
            return;
        }
        Parcel parcel = Parcel.obtain();
        try {
            byte[] bytes = Files.readAllBytes(file.toPath());
            parcel.unmarshall(bytes, 0, bytes.length);
            parcel.setDataPosition(0);
            for (int count = parcel.readInt(); count > 0; count--) {
                String key = parcel.readString();
                Entry entry = new Entry();
                entry.mode = parcel.readInt();
                entry.location = parcel.readTypedObject(Location.CREATOR);
                entry.cell = parcel.readTypedObject(CellData.CREATOR);
                entry.scanResults = parcel.createTypedArrayList(ScanResult.CREATOR);
                entries.put(key, entry);
            }
        } catch (IOException | RuntimeException e) {
            SLog.w(TAG, "load %s error:%s", file, e);
        } finally {
            parcel.recycle();
        }
    }
}
