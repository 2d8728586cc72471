/*
 * Carries a row of optional sizes through a Parcel: writeToParcel writes the slot count, then for
 * each slot a presence flag and, when set, the Size, and CREATOR reads that same sequence back, so
 * empty slots stay null.
 */
package com.obvonix.image.editor.base;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Size;

/**
 * The sizes PreViewCameraActivity shows: slot 0 the preview, slots 1 and 2 the photos. A slot left
 * null or out of the array keeps the screen's default.
 */
public class PreSizes implements Parcelable {
    private final Size[] sizes;

    public PreSizes(Size... sizes) {
        this.sizes = sizes;
    }

    public Size getSize(int i) {
        // Indices past the end read as null, like an empty slot.
        return i < sizes.length ? sizes[i] : null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(sizes.length);
        for (Size size : sizes) {
            // The 0/1 flag lets a null slot travel without a Size; reader and writer must keep
            // this flag-then-size order.
            dest.writeInt(size == null ? 0 : 1);
            if (size != null) {
                dest.writeSize(size);
            }
        }
    }

    public static final Creator<PreSizes> CREATOR = new Creator<PreSizes>() {
        @Override
        public PreSizes createFromParcel(Parcel in) {
            Size[] sizes = new Size[in.readInt()];
            for (int i = 0; i < sizes.length; i++) {
                sizes[i] = in.readInt() == 0 ? null : in.readSize();
            }
            return new PreSizes(sizes);
        }

        @Override
        public PreSizes[] newArray(int size) {
            return new PreSizes[size];
        }
    };
}
