/*
 * Wraps a listener object and relays each location callback to it through reflective references in
 * LocationListenerRef, skipping any reference that is null. Provider enable and disable events
 * also go through the combined onProviderEnabledChanged reference, carrying TRUE or FALSE. A
 * single location is also sent as a one-element list.
 */
package android.hook;

import android.location.Location;

import java.util.Collections;

/**
 * Forwards location listener callbacks to the wrapped listener object.
 */
public class LocationListenerHook extends BaseHook {

    public LocationListenerHook(Object obj) {
        super(obj);
    }

    public void onFlushComplete(int requestCode) {
        if (LocationListenerRef.onFlushComplete != null) {
            LocationListenerRef.onFlushComplete.call(target, Integer.valueOf(requestCode));
        }
    }

    public void onLocationChanged(Location location) {
        if (LocationListenerRef.onLocationChanged != null) {
            LocationListenerRef.onLocationChanged.call(target, location);
        }
        // Newer listeners receive a list of locations plus a completion callback.
        if (LocationListenerRef.onLocationChangedS != null) {
            // When both location references are set, the target receives the same fix twice, once
            // on its own and once as a list, with the completion argument passed as null.
            LocationListenerRef.onLocationChangedS.call(target, Collections.singletonList(location), null);
        }
    }

    public void onProviderEnabled(String provider) {
        if (LocationListenerRef.onProviderEnabled != null) {
            LocationListenerRef.onProviderEnabled.call(target, provider);
        }
        if (LocationListenerRef.onProviderEnabledChanged != null) {
            // Enabling maps to TRUE here, while onProviderDisabled sends FALSE through the same
            // reference.
            LocationListenerRef.onProviderEnabledChanged.call(target, provider, Boolean.TRUE);
        }
    }

    public void onStatusChanged(String provider, int status) {
        if (LocationListenerRef.onStatusChanged != null) {
            LocationListenerRef.onStatusChanged.call(target, provider, Integer.valueOf(status));
        }
    }

    public void onRemoved() {
        if (LocationListenerRef.onRemoved != null) {
            LocationListenerRef.onRemoved.call(target);
        }
    }

    public void onProviderDisabled(String provider) {
        if (LocationListenerRef.onProviderDisabled != null) {
            LocationListenerRef.onProviderDisabled.call(target, provider);
        }
        if (LocationListenerRef.onProviderEnabledChanged != null) {
            LocationListenerRef.onProviderEnabledChanged.call(target, provider, Boolean.FALSE);
        }
    }
}
