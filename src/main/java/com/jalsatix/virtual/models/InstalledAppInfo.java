/*
 * Holds a sandbox package's name and the path of its install folder, and carries both across
 * binder as two strings, read back in the order they were written.
 */
package com.jalsatix.virtual.models;

import android.os.Parcel;
import android.os.Parcelable;

/** A package installed in the sandbox, as the package service reports it. */
public class InstalledAppInfo implements Parcelable {
    public String packageName;
    /** The package's install folder (AppInstallDirs), as a path. */
    public String installedDir;

    public InstalledAppInfo(String packageName, String installedDir) {
        this.packageName = packageName;
        this.installedDir = installedDir;
    }

    /**
     * Either string may come back null, since writeString accepts null and readString then returns
     * it.
     */
    protected InstalledAppInfo(Parcel in) {
        packageName = in.readString();
        installedDir = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(packageName);
        dest.writeString(installedDir);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<InstalledAppInfo> CREATOR = new Creator<InstalledAppInfo>() {
        @Override
        public InstalledAppInfo createFromParcel(Parcel in) {
            return new InstalledAppInfo(in);
        }

        @Override
        public InstalledAppInfo[] newArray(int size) {
            return new InstalledAppInfo[size];
        }
    };
}
