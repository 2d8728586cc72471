package android.hook;

import android.os.Parcel;

/**
 * What the server keeps of one installed package across restarts: where its APK lies, its app id,
 * its native library choice and the users it is installed for.
 */
public class PackageSettings {
    public String packageName;
    public String apkPath;
    public String libPath;
    public String primaryCpuAbi;
    public int appId;
    public long firstInstallTime;
    public long lastUpdateTime;
    public int[] installedUsers = new int[0];
    /** Set while loading when a value was corrected, so the file is saved again. */
    public transient boolean changed;

    public PackageSettings() {
    }

    public PackageSettings(int version, Parcel parcel) {
        this.packageName = parcel.readString();
        this.apkPath = parcel.readString();
        this.libPath = parcel.readString();
        this.primaryCpuAbi = parcel.readString();
        this.appId = parcel.readInt();
        this.firstInstallTime = parcel.readLong();
        this.lastUpdateTime = parcel.readLong();
        this.installedUsers = parcel.createIntArray();
        if (packageName == null || apkPath == null || installedUsers == null) {
            throw new IllegalStateException("incomplete package settings");
        }
    }

    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(packageName);
        parcel.writeString(apkPath);
        parcel.writeString(libPath);
        parcel.writeString(primaryCpuAbi);
        parcel.writeInt(appId);
        parcel.writeLong(firstInstallTime);
        parcel.writeLong(lastUpdateTime);
        parcel.writeIntArray(installedUsers);
    }

    public boolean isInstalled(int userId) {
        for (int id : installedUsers) {
            if (id == userId) {
                return true;
            }
        }
        return false;
    }
}
