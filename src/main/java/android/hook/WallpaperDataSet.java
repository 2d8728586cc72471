/*
 * Keeps a user's wallpapers keyed by id, a counter for new ids, and a whichPending value per id,
 * and carries all three across a Parcel. The parcel layout is nextId, then the wallpaper count,
 * then for each entry the key, a presence flag (-1 for null, 0 otherwise) and the wallpaper. After
 * that come the whichPending count and its id/value pairs.
 */
package android.hook;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseIntArray;

public class WallpaperDataSet implements Parcelable {
    public static final Parcelable.Creator<WallpaperDataSet> CREATOR = new Parcelable.Creator<WallpaperDataSet>() {
        public WallpaperDataSet createFromParcel(Parcel source) {
            return new WallpaperDataSet(source);
        }

        public WallpaperDataSet[] newArray(int size) {
            return new WallpaperDataSet[size];
        }
    };
    private int nextId = 1;
    private final SparseArray<WallpaperData> wallpapers = new SparseArray<>();
    private final SparseIntArray whichPendingMap = new SparseIntArray();

    public WallpaperDataSet() {
    }

    protected WallpaperDataSet(Parcel in) {
        readFromParcel(in);
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Increments before returning, so a fresh set hands out 2 first, then 3; a set read from a
     * Parcel continues from the restored counter.
     */
    public int generateId() {
        this.nextId++;
        return this.nextId;
    }

    public WallpaperData getWallpaper(int id) {
        return this.wallpapers.get(id);
    }

    public void putWhichPending(int wallpaperId, int whichPending) {
        this.whichPendingMap.put(wallpaperId, whichPending);
    }

    public void putWallpaper(int id, WallpaperData wallpaper) {
        this.wallpapers.put(id, wallpaper);
    }

    /**
     * Adds into the existing maps without clearing them, so reading into a non-empty set keeps
     * entries whose keys are absent from the parcel and overwrites those that are present.
     */
    public void readFromParcel(Parcel in) {
        this.nextId = in.readInt();
        int N = in.readInt();
        for (int i = 0; i < N; i++) {
            int key = in.readInt();
            int flag = in.readInt();
            WallpaperData wd = null;
            // A -1 flag stores null under the key, matching how writeToParcel marks null entries.
            if (flag != -1) {
                wd = new WallpaperData(in);
            }
            this.wallpapers.put(key, wd);
        }
        int M = in.readInt();
        for (int i = 0; i < M; i++) {
            int wallpaperId = in.readInt();
            int which = in.readInt();
            this.whichPendingMap.put(wallpaperId, which);
        }
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.nextId);
        int N = this.wallpapers.size();
        dest.writeInt(N);
        for (int i = 0; i < N; i++) {
            dest.writeInt(this.wallpapers.keyAt(i));
            WallpaperData wd = this.wallpapers.valueAt(i);
            if (wd == null) {
                dest.writeInt(-1);
            } else {
                dest.writeInt(0);
                wd.writeToParcel(dest, flags);
            }
        }
        int M = this.whichPendingMap.size();
        dest.writeInt(M);
        for (int i = 0; i < M; i++) {
            dest.writeInt(this.whichPendingMap.keyAt(i));
            dest.writeInt(this.whichPendingMap.valueAt(i));
        }
    }

    /**
     * Null or empty names never match; null entries are skipped, and the first wallpaper with an
     * equal name returns true.
     */
    public boolean hasWallpaperNamed(String name) {
        if (TextUtils.isEmpty(name)) {
            return false;
        }
        int size = this.wallpapers.size();
        for (int i = 0; i < size; i++) {
            WallpaperData wd = this.wallpapers.valueAt(i);
            if (wd != null && TextUtils.equals(name, wd.getName())) {
                return true;
            }
        }
        return false;
    }

    public int getWhichPending(int id) {
        // Returns -1 for ids that have no pending value recorded.
        return this.whichPendingMap.get(id, -1);
    }
}
