package android.hook;

import android.os.Parcel;
import android.util.AtomicFile;

import com.jalsatix.virtual.tool.utils.SLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * One settings file: a header, the version int, then the body a subclass writes. The file is
 * replaced as a whole on each save.
 */
public abstract class SettingsSection {
    private static final String TAG = "SettingsSection";
    private final File file;

    public SettingsSection(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }

    public void writeHeader(Parcel parcel) {
    }

    public boolean checkHeader(Parcel parcel) {
        return true;
    }

    public abstract int getVersion();

    public abstract void readFromParcel(Parcel parcel, int version);

    public abstract void writeToParcel(Parcel parcel);

    public void deleteSettings() {
        file.delete();
    }

    public void save() {
        Parcel parcel = Parcel.obtain();
        AtomicFile atomicFile = new AtomicFile(file);
        FileOutputStream out = null;
        try {
            writeHeader(parcel);
            parcel.writeInt(getVersion());
            writeToParcel(parcel);
            byte[] data = parcel.marshall();
            out = atomicFile.startWrite();
            out.write(data);
            atomicFile.finishWrite(out);
        } catch (Throwable e) {
            SLog.e(TAG, "save %s error:%s", file, SLog.getStackTraceString(e));
            if (out != null) {
                atomicFile.failWrite(out);
            }
        } finally {
            parcel.recycle();
        }
    }

    /**
     * Reads the file back. A file with a wrong header or a body that fails to read is deleted
     * through deleteSettings. Returns false when nothing was loaded.
     */
    public boolean load() {
        AtomicFile atomicFile = new AtomicFile(file);
        if (!atomicFile.exists()) {
            return false;
        }
        Parcel parcel = Parcel.obtain();
        try (FileInputStream in = atomicFile.openRead()) {
            byte[] data = in.readAllBytes();
            parcel.unmarshall(data, 0, data.length);
            parcel.setDataPosition(0);
            if (!checkHeader(parcel)) {
                SLog.w(TAG, "bad header:%s", file);
                deleteSettings();
                return false;
            }
            readFromParcel(parcel, parcel.readInt());
            return true;
        } catch (Throwable e) {
            SLog.e(TAG, "load %s error:%s", file, SLog.getStackTraceString(e));
            deleteSettings();
            return false;
        } finally {
            parcel.recycle();
        }
    }
}
