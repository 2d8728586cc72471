/*
 * Holds just a sandbox user's numeric id and sends it across binder as a single int. VUserManager
 * builds one of these for user 0 and one for each numeric user folder it finds.
 */
package com.jalsatix.virtual.models;

import android.os.Parcel;
import android.os.Parcelable;

/** A sandbox user. */
public class UserInfo implements Parcelable {
    public int id;

    public UserInfo(int id) {
        this.id = id;
    }

    protected UserInfo(Parcel in) {
        id = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<UserInfo> CREATOR = new Creator<UserInfo>() {
        @Override
        public UserInfo createFromParcel(Parcel in) {
            return new UserInfo(in);
        }

        @Override
        public UserInfo[] newArray(int size) {
            return new UserInfo[size];
        }
    };
}
