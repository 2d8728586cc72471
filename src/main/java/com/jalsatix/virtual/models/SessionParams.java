/*
 * create copies install parameters from the framework's PackageInstaller.SessionParams into this
 * parcelable form, which then crosses binder to the package service. The Parcel constructor
 * rebuilds the fields on the other side in the order writeToParcel writes them.
 */
package com.jalsatix.virtual.models;

import android.content.pm.PackageInstaller;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * The parameters of an installer session as the sandbox's package service keeps them.
 */
public class SessionParams implements Parcelable {
    public int mode;
    public int installFlags;
    public int installLocation;
    public long sizeBytes;
    public String appPackageName;
    public Bitmap appIcon;
    public String appLabel;
    public Uri originatingUri;
    public Uri referrerUri;
    public String abiOverride;

    /**
     * Only mode is set here. The other fields keep Java defaults, 0 or null, until the caller
     * assigns them.
     */
    public SessionParams(int mode) {
        this.mode = mode;
    }

    /**
     * Only these ten fields are taken, so any other setting on the framework params is not carried
     * over. The icon Bitmap and both Uris are shared references, not copies.
     */
    public static SessionParams create(PackageInstaller.SessionParams params) {
        SessionParams result = new SessionParams(params.mode);
        result.installFlags = params.installFlags;
        result.installLocation = params.installLocation;
        result.sizeBytes = params.sizeBytes;
        result.appPackageName = params.appPackageName;
        result.appIcon = params.appIcon;
        result.appLabel = params.appLabel;
        result.originatingUri = params.originatingUri;
        result.referrerUri = params.referrerUri;
        result.abiOverride = params.abiOverride;
        return result;
    }

    protected SessionParams(Parcel in) {
        mode = in.readInt();
        installFlags = in.readInt();
        installLocation = in.readInt();
        sizeBytes = in.readLong();
        appPackageName = in.readString();
        // The icon and both Uris travel through writeTypedObject, which marks when a value is
        // absent, so each may be null. The strings may also be null through writeString.
        appIcon = in.readTypedObject(Bitmap.CREATOR);
        appLabel = in.readString();
        originatingUri = in.readTypedObject(Uri.CREATOR);
        referrerUri = in.readTypedObject(Uri.CREATOR);
        abiOverride = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mode);
        dest.writeInt(installFlags);
        dest.writeInt(installLocation);
        dest.writeLong(sizeBytes);
        dest.writeString(appPackageName);
        dest.writeTypedObject(appIcon, flags);
        dest.writeString(appLabel);
        dest.writeTypedObject(originatingUri, flags);
        dest.writeTypedObject(referrerUri, flags);
        dest.writeString(abiOverride);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<SessionParams> CREATOR = new Creator<SessionParams>() {
        @Override
        public SessionParams createFromParcel(Parcel in) {
            return new SessionParams(in);
        }

        @Override
        public SessionParams[] newArray(int size) {
            return new SessionParams[size];
        }
    };
}
