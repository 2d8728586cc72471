/*
 * Mirrors the fields of the framework's PackageInstaller.SessionInfo so the package service can
 * send session state across binder. alloc copies these fields into a new framework object. The
 * Parcel constructor and writeToParcel keep the same field order, and a field added to one must be
 * added to the other at the same position.
 */
package com.jalsatix.virtual.models;

import android.content.pm.PackageInstaller;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * The state of a sandbox installer session, turned into the framework's SessionInfo by alloc.
 */
public class SessionInfo implements Parcelable {
    public int sessionId;
    public int userId;
    public String installerPackageName;
    public int installerUid;
    public String resolvedBaseCodePath;
    public float progress;
    public boolean sealed;
    public boolean active;
    public int mode;
    public long sizeBytes;
    public String appPackageName;
    public Bitmap appIcon;
    public String appLabel;

    public SessionInfo() {
    }

    /**
     * Each call builds a new framework object and assigns the fields one to one. The Bitmap is
     * therefore shared between this object and the result, not copied.
     */
    public PackageInstaller.SessionInfo alloc() {
        PackageInstaller.SessionInfo info = new PackageInstaller.SessionInfo();
        info.sessionId = sessionId;
        info.userId = userId;
        info.installerPackageName = installerPackageName;
        info.installerUid = installerUid;
        info.resolvedBaseCodePath = resolvedBaseCodePath;
        info.progress = progress;
        info.sealed = sealed;
        info.active = active;
        info.mode = mode;
        info.sizeBytes = sizeBytes;
        info.appPackageName = appPackageName;
        info.appIcon = appIcon;
        info.appLabel = appLabel;
        return info;
    }

    protected SessionInfo(Parcel in) {
        sessionId = in.readInt();
        userId = in.readInt();
        installerPackageName = in.readString();
        installerUid = in.readInt();
        resolvedBaseCodePath = in.readString();
        progress = in.readFloat();
        // Booleans travel as ints, 1 for true and 0 for false, and any non-zero value reads back
        // as true.
        sealed = in.readInt() != 0;
        active = in.readInt() != 0;
        mode = in.readInt();
        sizeBytes = in.readLong();
        appPackageName = in.readString();
        // readTypedObject pairs with writeTypedObject, which writes a presence marker before the
        // object, so appIcon may be null on either side.
        appIcon = in.readTypedObject(Bitmap.CREATOR);
        appLabel = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(sessionId);
        dest.writeInt(userId);
        dest.writeString(installerPackageName);
        dest.writeInt(installerUid);
        dest.writeString(resolvedBaseCodePath);
        dest.writeFloat(progress);
        dest.writeInt(sealed ? 1 : 0);
        dest.writeInt(active ? 1 : 0);
        dest.writeInt(mode);
        dest.writeLong(sizeBytes);
        dest.writeString(appPackageName);
        dest.writeTypedObject(appIcon, flags);
        dest.writeString(appLabel);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<SessionInfo> CREATOR = new Creator<SessionInfo>() {
        @Override
        public SessionInfo createFromParcel(Parcel in) {
            return new SessionInfo(in);
        }

        @Override
        public SessionInfo[] newArray(int size) {
            return new SessionInfo[size];
        }
    };
}
