package com.jalsatix.virtual.models;

import android.app.WallpaperColors;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The colours of a sandbox wallpaper. It is parcelled in the layout that WallpaperColors(Parcel)
 * reads on Android 15 (main colour count and colours, all-colours count and colour/population
 * pairs, hints), so the hook can rebuild the framework object from its parcel.
 */
public class WallpaperColorsInfo implements Parcelable {
    public static final Parcelable.Creator<WallpaperColorsInfo> CREATOR = new Parcelable.Creator<WallpaperColorsInfo>() {
        public WallpaperColorsInfo createFromParcel(Parcel source) {
            return new WallpaperColorsInfo(source);
        }

        public WallpaperColorsInfo[] newArray(int size) {
            return new WallpaperColorsInfo[size];
        }
    };
    private final List<Integer> mainColors = new ArrayList<>();
    private final Map<Integer, Integer> allColors = new LinkedHashMap<>();
    private int colorHints;

    public WallpaperColorsInfo(Parcel in) {
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            mainColors.add(in.readInt());
        }
        count = in.readInt();
        for (int i = 0; i < count; i++) {
            int color = in.readInt();
            allColors.put(color, in.readInt());
        }
        colorHints = in.readInt();
    }

    /** The colours of a framework object, read back from the parcel it writes. */
    public static WallpaperColorsInfo from(WallpaperColors colors) {
        Parcel parcel = Parcel.obtain();
        try {
            colors.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            return new WallpaperColorsInfo(parcel);
        } finally {
            parcel.recycle();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mainColors.size());
        for (int color : mainColors) {
            dest.writeInt(color);
        }
        dest.writeInt(allColors.size());
        for (Map.Entry<Integer, Integer> entry : allColors.entrySet()) {
            dest.writeInt(entry.getKey());
            dest.writeInt(entry.getValue());
        }
        dest.writeInt(colorHints);
    }

    public String toString() {
        return "WallpaperColorsInfo{mainColors=" + mainColors + ", colorHints=" + colorHints + '}';
    }
}
