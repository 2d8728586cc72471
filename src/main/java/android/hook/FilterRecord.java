/*
 * Carries a receiver's ActivityInfo across a Parcel. writeToParcel and the Parcel constructor must
 * stay in step. Both use the typed-object form, which writes a presence marker first, so a null
 * info survives the trip.
 */
package android.hook;

import android.content.pm.ActivityInfo;
import android.os.Parcel;
import android.os.Parcelable;

/** A guest's manifest receiver that a broadcast goes to, as AppThread.scheduleReceiver hands it on. */
public class FilterRecord implements Parcelable {
    public final ActivityInfo info;

    public FilterRecord(ActivityInfo info) {
        this.info = info;
    }

    protected FilterRecord(Parcel in) {
        // Reads in the same order and form that writeToParcel writes.
        info = in.readTypedObject(ActivityInfo.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedObject(info, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<FilterRecord> CREATOR = new Creator<FilterRecord>() {
        @Override
        public FilterRecord createFromParcel(Parcel in) {
            return new FilterRecord(in);
        }

        @Override
        public FilterRecord[] newArray(int size) {
            return new FilterRecord[size];
        }
    };
}
