/*
 * Carries one task's base intent, base activity and top activity across binder as three
 * parcelables. writeToParcel and the Parcel constructor use the same field order, so a field added
 * to one must be added to the other at the same position.
 */
package com.jalsatix.virtual.models;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

/** A sandbox task as the guest should see it: its real base and top activities. */
public class AppTaskInfo implements Parcelable {
    public Intent baseIntent;
    public ComponentName baseActivity;
    public ComponentName topActivity;

    public AppTaskInfo(Intent baseIntent, ComponentName baseActivity, ComponentName topActivity) {
        this.baseIntent = baseIntent;
        this.baseActivity = baseActivity;
        this.topActivity = topActivity;
    }

    /**
     * Reads the fields in the order writeToParcel writes them. Each one may come back null,
     * because writeParcelable accepts null and readParcelable then returns it.
     */
    protected AppTaskInfo(Parcel in) {
        baseIntent = in.readParcelable(Intent.class.getClassLoader());
        baseActivity = in.readParcelable(ComponentName.class.getClassLoader());
        topActivity = in.readParcelable(ComponentName.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(baseIntent, flags);
        dest.writeParcelable(baseActivity, flags);
        dest.writeParcelable(topActivity, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AppTaskInfo> CREATOR = new Creator<AppTaskInfo>() {
        @Override
        public AppTaskInfo createFromParcel(Parcel in) {
            return new AppTaskInfo(in);
        }

        @Override
        public AppTaskInfo[] newArray(int size) {
            return new AppTaskInfo[size];
        }
    };
}
