/*
 * Holds one wallpaper's stored state for a user: identifiers, name, file paths, an optional crop
 * rectangle, size, primary colours, and a FileObserver. It is Parcelable, with the Parcel
 * constructor reading fields in the order writeToParcel writes them, so the two must change
 * together. The watch observer lives only in memory: it is neither parcelled nor copied by
 * copyFrom. The effective size getters report the crop's size when a crop is set and the stored
 * size otherwise.
 */
package android.hook;

import android.graphics.Rect;
import android.os.FileObserver;
import android.os.Parcel;
import android.os.Parcelable;

import com.jalsatix.virtual.models.WallpaperColorsInfo;

public class WallpaperData implements Parcelable {
    public static final Parcelable.Creator<WallpaperData> CREATOR = new Parcelable.Creator<WallpaperData>() {
        public WallpaperData createFromParcel(Parcel source) {
            return new WallpaperData(source);
        }

        public WallpaperData[] newArray(int size) {
            return new WallpaperData[size];
        }
    };
    private Rect crop;
    private int height;
    private int id;
    private String name;
    private String path;
    private WallpaperColorsInfo primaryColors;
    private String cropPath;
    private int userId;
    private FileObserver watch;
    private int whichPending;
    private int width;

    public WallpaperData(int userId) {
        this.userId = userId;
    }

    /**
     * Reads userId, id, whichPending, name, crop, width, height, path, cropPath, then colours; if
     * this order drifts from writeToParcel, every later field is read from the wrong bytes.
     */
    public WallpaperData(Parcel in) {
        this.userId = in.readInt();
        this.id = in.readInt();
        this.whichPending = in.readInt();
        this.name = in.readString();
        // A crop written as null reads back as null, so the object then falls back to the stored
        // width and height.
        this.crop = in.readParcelable(Rect.class.getClassLoader());
        this.width = in.readInt();
        this.height = in.readInt();
        this.path = in.readString();
        this.cropPath = in.readString();
        // A null string here leaves primaryColors null; otherwise the colours are read from the
        // bytes that follow through the colours type's CREATOR.
        if (in.readString() == null) {
            this.primaryColors = null;
        } else {
            this.primaryColors = WallpaperColorsInfo.CREATOR.createFromParcel(in);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public WallpaperColorsInfo getPrimaryColors() {
        return this.primaryColors;
    }

    public void setWatch(FileObserver watch) {
        this.watch = watch;
    }

    public void setCrop(Rect crop) {
        this.crop = crop;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setPrimaryColors(WallpaperColorsInfo primaryColors) {
        this.primaryColors = primaryColors;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    /**
     * Copies every parcelled field from source but keeps this object's own watch; crop is assigned
     * by reference, so later changes to that Rect show in both objects.
     */
    public void copyFrom(WallpaperData source) {
        this.id = source.getId();
        this.name = source.getName();
        this.userId = source.getUserId();
        this.whichPending = source.getWhichPending();
        this.crop = source.getCrop();
        this.width = source.getWidth();
        this.height = source.getHeight();
        this.path = source.getPath();
        this.cropPath = source.getCropPath();
        this.primaryColors = source.getPrimaryColors();
    }

    public int getUserId() {
        return this.userId;
    }

    public void setCropPath(String cropFile) {
        this.cropPath = cropFile;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public String getPath() {
        return this.path;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public String getCropPath() {
        return this.cropPath;
    }

    public void setWhichPending(int whichPending) {
        this.whichPending = whichPending;
    }

    public int getWidth() {
        return this.width;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * A set crop wins over width, e.g. crop Rect(0, 0, 800, 600) with width 1080 gives 800;
     * getEffectiveHeight follows the same rule and would give 600.
     */
    public int getEffectiveWidth() {
        Rect rect = this.crop;
        return rect != null ? rect.width() : this.width;
    }

    public int getEffectiveHeight() {
        Rect rect = this.crop;
        return rect != null ? rect.height() : this.height;
    }

    public int getHeight() {
        return this.height;
    }

    public Rect getCrop() {
        return this.crop;
    }

    public int getWhichPending() {
        return this.whichPending;
    }

    public FileObserver getWatch() {
        return this.watch;
    }

    public int getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public String toString() {
        return "WallpaperData{userId=" + this.userId + ", id=" + this.id + ", whichPending=" + this.whichPending + ", name='" + this.name + '\'' + ", watch=" + this.watch + ", crop=" + this.crop + ", width=" + this.width + ", height=" + this.height + ", path='" + this.path + '\'' + ", cropPath='" + this.cropPath + '\'' + ", primaryColors=" + this.primaryColors + '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.userId);
        dest.writeInt(this.id);
        dest.writeInt(this.whichPending);
        dest.writeString(this.name);
        dest.writeParcelable(this.crop, flags);
        dest.writeInt(this.width);
        dest.writeInt(this.height);
        dest.writeString(this.path);
        dest.writeString(this.cropPath);
        dest.writeParcelable(this.primaryColors, flags);
    }
}
