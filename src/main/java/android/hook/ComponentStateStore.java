/*
 * Persists the per-user enabled states of app components through SettingsSection, using the
 * component state file. States sit in a sparse array by user id, and each user holds a map from
 * ComponentName to ComponentState; lookups create missing entries. The setters and removeUser call
 * save after a change, while readFromParcel and writeToParcel carry the whole array through
 * ParcelCompat.
 */
package android.hook;

import android.content.ComponentName;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import java.util.HashMap;
import java.util.Map;

public class ComponentStateStore extends SettingsSection {
    private SparseArray<UserComponentState> userStates = new SparseArray<>();

    public ComponentStateStore() {
        super(LibraryPaths.getComponentStateFile());
    }

    /**
     * Creates and stores an empty state for a user not seen before, so even a read adds that user
     * to what the next save writes.
     */
    private UserComponentState getUserState(int userId) {
        UserComponentState userState = userStates.get(userId);
        if (userState == null) {
            userState = new UserComponentState();
            userStates.put(userId, userState);
        }
        return userState;
    }

    public int getEnabledState(ComponentName name, int userId) {
        synchronized (this) {
            // An unknown component gets a new ComponentState with its default enabledState, and
            // this path does not call save.
            return getUserState(userId).getComponentState(name).enabledState;
        }
    }

    public void removeUser(int userId) {
        synchronized (this) {
            // Saves only when the user had states, so removing an unknown user writes nothing.
            if (userStates.indexOfKey(userId) >= 0) {
                userStates.remove(userId);
                save();
            }
        }
    }

    public void setEnabledState(ComponentName componentName, int enabledState, int userId) {
        synchronized (this) {
            getUserState(userId).getComponentState(componentName).enabledState = enabledState;
            save();
        }
    }

    public static class UserComponentState implements Parcelable {
        public static final Parcelable.Creator<UserComponentState> CREATOR = new Parcelable.Creator<UserComponentState>() {
            @Override // android.os.Parcelable.Creator
            public UserComponentState createFromParcel(Parcel parcel) {
                return new UserComponentState(parcel);
            }

            public UserComponentState[] newArray(int size) {
                return new UserComponentState[size];
            }
        };
        Map<ComponentName, ComponentState> components = new HashMap<>();

        public UserComponentState() {
        }

        @Override // android.os.Parcelable
        public int describeContents() {
            return 0;
        }

        protected UserComponentState(Parcel parcel) {
            // Discards the count that writeToParcel writes first, then lets ParcelCompat read the
            // map; both sides must keep this count-then-map order.
            parcel.readInt();
            ParcelCompat.readMapTyped(parcel, this.components, ComponentName.CREATOR, ComponentState.CREATOR);
        }

        /**
         * Uses the same create-on-miss rule as getUserState. The object returned is the one stored
         * in the map, so setting its enabledState changes the stored state.
         */
        public ComponentState getComponentState(ComponentName componentName) {
            ComponentState componentState = this.components.get(componentName);
            if (componentState != null) {
                return componentState;
            }
            componentState = new ComponentState();
            this.components.put(componentName, componentState);
            return componentState;
        }

        public String toString() {
            return "UserComponentState{states=" + this.components + '}';
        }

        @Override // android.os.Parcelable
        public void writeToParcel(Parcel parcel, int flags) {
            parcel.writeInt(this.components.size());
            ParcelCompat.writeMap(parcel, this.components);
        }
    }

    /**
     * Replaces all user states at once, from the sparse array written by writeToParcel.
     */
    @Override
    public void readFromParcel(Parcel parcel, int version) {
        // The version argument is not used. The array read here replaces the old one instead of
        // merging with it.
        this.userStates = ParcelCompat.readSparseArray(parcel, UserComponentState.class, UserComponentState.CREATOR);
    }

    @Override
    public int getVersion() {
        return 1;
    }

    @Override
    public void writeToParcel(Parcel parcel) {
        ParcelCompat.writeSparseArray(parcel, this.userStates);
    }
}
