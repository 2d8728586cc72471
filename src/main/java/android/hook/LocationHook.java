package android.hook;

import android.location.Location;

/**
 * Forwards location callbacks to the wrapped callback object.
 */
public class LocationHook extends BaseHook {

    public LocationHook(Object obj) {
        super(obj);
    }

    public void onLocation(Location location) {
        // When the callback reference is null, the location is dropped without error.
        if (LocationCallbackRef.onLocation != null) {
            LocationCallbackRef.onLocation.call(target, location);
        }
    }
}
