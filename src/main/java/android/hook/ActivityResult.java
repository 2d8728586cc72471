/*
 * Carries one activity result (who, requestCode, resultCode and a data Intent) across a binder as
 * a Parcelable. writeToParcel and the Parcel constructor must keep the same order: the string, the
 * two ints, then the Intent.
 */
package android.hook;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

/** One result for an activity that started another for a result; crosses the binder to the guest. */
public class ActivityResult implements Parcelable {
    public final String who;
    public final int requestCode;
    public final int resultCode;
    public final Intent data;

    public ActivityResult(String who, int requestCode, int resultCode, Intent data) {
        this.who = who;
        this.requestCode = requestCode;
        this.resultCode = resultCode;
        this.data = data;
    }

    /**
     * Reads the fields in the exact order writeToParcel writes them, and passes the Intent's class
     * loader so the parcelled Intent can be rebuilt. A null data Intent is written as a null
     * parcelable and reads back as null.
     */
    protected ActivityResult(Parcel in) {
        who = in.readString();
        requestCode = in.readInt();
        resultCode = in.readInt();
        data = in.readParcelable(Intent.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(who);
        dest.writeInt(requestCode);
        dest.writeInt(resultCode);
        dest.writeParcelable(data, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ActivityResult> CREATOR = new Creator<ActivityResult>() {
        @Override
        public ActivityResult createFromParcel(Parcel in) {
            return new ActivityResult(in);
        }

        @Override
        public ActivityResult[] newArray(int size) {
            return new ActivityResult[size];
        }
    };
}
