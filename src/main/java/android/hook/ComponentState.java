/*
 * Parcelable holder of a single int, a component's enabled state, which is the whole of what it
 * writes to and reads from a Parcel.
 */
package android.hook;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The enabled setting of one component, a PackageManager COMPONENT_ENABLED_STATE_* value.
 */
public class ComponentState implements Parcelable {
    public static final Parcelable.Creator<ComponentState> CREATOR = new Parcelable.Creator<ComponentState>() {
        @Override
        public ComponentState createFromParcel(Parcel parcel) {
            return new ComponentState(parcel);
        }

        @Override
        public ComponentState[] newArray(int size) {
            return new ComponentState[size];
        }
    };
    public int enabledState;

    public ComponentState() {
    }

    protected ComponentState(Parcel parcel) {
        // Reads back the one int that writeToParcel wrote; any field added later must be read here
        // in the same order it is written there.
        this.enabledState = parcel.readInt();
    }

    @Override
    public int describeContents() {
        // No file descriptors are held, so there are no content flags.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(this.enabledState);
    }

    public String toString() {
        return "ComponentState{enabledState=" + this.enabledState + '}';
    }
}
