package com.jalsatix.demo.models;

import android.text.TextUtils;

import java.util.Locale;

/** A saved mock location. name is null for a location the user did not name. */
public class LocationData {
    public String name;
    public String address;
    public double latitude;
    public double longitude;

    /** The address, or the coordinates when there is none. */
    public String getDisplayAddress() {
        if (!TextUtils.isEmpty(address)) {
            return address;
        }
        return String.format(Locale.US, "%.6f, %.6f", latitude, longitude);
    }
}
