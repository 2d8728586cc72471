/*
 * Carries the arguments of one onStartCommand call across a binder. The Parcel constructor reads
 * the fields in exactly the order writeToParcel writes them.
 */
package android.hook;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One start of a guest service, as AppThread.schedulePending hands it to the guest process: the
 * arguments of its onStartCommand.
 */
public class ServiceStartRequest implements Parcelable {
    public final boolean taskRemoved;
    public final int startId;
    public final int flags;
    public final Intent intent;

    public ServiceStartRequest(boolean taskRemoved, int startId, int flags, Intent intent) {
        this.taskRemoved = taskRemoved;
        this.startId = startId;
        this.flags = flags;
        this.intent = intent;
    }

    protected ServiceStartRequest(Parcel in) {
        // The boolean travels as an int, written as 1 or 0; any nonzero value reads back as true.
        taskRemoved = in.readInt() != 0;
        startId = in.readInt();
        flags = in.readInt();
        // readTypedObject pairs with writeTypedObject, which marks null, so a start without an
        // intent comes back as null.
        intent = in.readTypedObject(Intent.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(taskRemoved ? 1 : 0);
        dest.writeInt(startId);
        // this.flags holds the start flags; the parameter flags holds the parcel write flags
        // passed on to the intent.
        dest.writeInt(this.flags);
        dest.writeTypedObject(intent, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ServiceStartRequest> CREATOR = new Creator<ServiceStartRequest>() {
        @Override
        public ServiceStartRequest createFromParcel(Parcel in) {
            return new ServiceStartRequest(in);
        }

        @Override
        public ServiceStartRequest[] newArray(int size) {
            return new ServiceStartRequest[size];
        }
    };
}
