/*
 * Keeps one wallpaper record per sandbox user in a WallpaperDataSet, which WallpaperFile loads at
 * construction and writes back through file.save() after each change. setWallpaper records a new
 * name, crop and id, hands the caller the user's "wallpaper" file emptied for writing, and arms a
 * FileObserver. When the caller closes that file, onWallpaperWritten tells the completion callback
 * and then every registered callback. Readers see a record only through getSet, that is, only
 * while its image file exists, and colours are decoded lazily and cached in the record. Public
 * methods lock on the service, but calls out to other processes run outside that lock.
 */
package android.hook;

import android.app.IWallpaperManagerCallback;
import android.app.WallpaperColors;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.FileObserver;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.SparseArray;

import com.jalsatix.virtual.models.WallpaperColorsInfo;
import com.jalsatix.virtual.tool.utils.SLog;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * The sandbox's wallpaper service (server process): one wallpaper per sandbox user. The image is a
 * file in the user's folder; its WallpaperData sits in one WallpaperDataSet keyed by user id,
 * saved beside the package list. setWallpaper hands out a descriptor of the image file for the
 * caller to write; once it is closed the completion callback and the registered callbacks hear
 * of the new wallpaper. A sandbox user has no live wallpaper.
 */
public class VirtualWallpaperService extends IVirtualWallpaperService.Stub {
    private static final String TAG = "VirtualWallpaper";
    private final WallpaperDataSet wallpapers = new WallpaperDataSet();
    /**
     * Created per user on first need by getCallbacks and guarded by the service lock; the same
     * list holds getWallpaper's listeners and the colour listeners, so a change reaches both.
     */
    private final SparseArray<RemoteCallbackList<IWallpaperManagerCallback>> callbacks = new SparseArray<>();
    /**
     * A local variable named file in setWallpaper shadows this field, which is why that method
     * saves through this.file.
     */
    private final WallpaperFile file = new WallpaperFile();

    public VirtualWallpaperService() {
        // Loaded in the constructor, before any binder call can read or change wallpapers.
        file.load();
    }

    private class WallpaperFile extends SettingsSection {
        WallpaperFile() {
            // wallpaper.ini sits in the same folder as the package list file.
            super(new File(LibraryPaths.getPackageListFile().getParentFile(), "wallpaper.ini"));
        }

        @Override
        public int getVersion() {
            return 1;
        }

        @Override
        public void readFromParcel(Parcel parcel, int version) {
            wallpapers.readFromParcel(parcel);
        }

        @Override
        public void writeToParcel(Parcel parcel) {
            wallpapers.writeToParcel(parcel, 0);
        }
    }

    /**
     * May add an empty record with no path, for example when only dimension hints are set; getSet
     * treats such a record as no wallpaper.
     */
    private WallpaperData getOrCreate(int userId) {
        WallpaperData data = wallpapers.getWallpaper(userId);
        if (data == null) {
            data = new WallpaperData(userId);
            wallpapers.putWallpaper(userId, data);
        }
        return data;
    }

    /** The user's wallpaper data when an image has been set, else null. */
    private WallpaperData getSet(int userId) {
        WallpaperData data = wallpapers.getWallpaper(userId);
        // A record with no path (never set, or cleared) or whose image file is gone counts as no
        // wallpaper.
        return data != null && data.getPath() != null && new File(data.getPath()).exists() ? data : null;
    }

    private RemoteCallbackList<IWallpaperManagerCallback> getCallbacks(int userId) {
        RemoteCallbackList<IWallpaperManagerCallback> list = callbacks.get(userId);
        if (list == null) {
            list = new RemoteCallbackList<>();
            callbacks.put(userId, list);
        }
        return list;
    }

    @Override
    public synchronized ParcelFileDescriptor setWallpaper(String name, String callingPackage, Rect cropHint, boolean allowBackup, Bundle outParams, int which, IWallpaperManagerCallback completion, int userId) {
        WallpaperData data = getOrCreate(userId);
        // The path is the same on every set, so a new wallpaper overwrites the previous image in
        // place.
        File file = new File(LibraryPaths.getUserDir(userId), "wallpaper");
        data.setName(name);
        data.setCrop(cropHint);
        data.setPath(file.getPath());
        // Dropping the cached colours makes getWallpaperColors decode them again from the new
        // image.
        data.setPrimaryColors(null);
        // which is kept so that onWallpaperWritten can report it to the callbacks later.
        data.setWhichPending(which);
        data.setId(wallpapers.generateId());
        // Saved before the open, so the new record and id persist even when the open below fails.
        this.file.save();
        if (outParams != null) {
            outParams.putInt(WallpaperManager.EXTRA_NEW_WALLPAPER_ID, data.getId());
        }
        try {
            // MODE_TRUNCATE empties the old image; the caller writes the new bytes through the
            // returned descriptor.
            ParcelFileDescriptor fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_CREATE
                    | ParcelFileDescriptor.MODE_TRUNCATE | ParcelFileDescriptor.MODE_READ_WRITE);
            // The observer is armed only after a successful open; on failure nothing watches and
            // null is returned.
            watch(data, completion);
            return fd;
        } catch (FileNotFoundException e) {
            SLog.w(TAG, "open %s error:%s", file, e);
            return null;
        }
    }

    /** Waits for the caller to close the image file, then completes the set. */
    private void watch(WallpaperData data, IWallpaperManagerCallback completion) {
        // If an earlier set is still unwritten, its observer is stopped, so its completion
        // callback is never called.
        FileObserver old = data.getWatch();
        if (old != null) {
            old.stopWatching();
        }
        FileObserver observer = new FileObserver(data.getPath(), FileObserver.CLOSE_WRITE) {
            @Override
            public void onEvent(int event, String path) {
                // Stopping first means only the first close completes the set.
                stopWatching();
                // Runs on the FileObserver's thread without the service lock, which
                // onWallpaperWritten takes only where it needs it.
                onWallpaperWritten(data, completion);
            }
        };
        data.setWatch(observer);
        observer.startWatching();
    }

    private void onWallpaperWritten(WallpaperData data, IWallpaperManagerCallback completion) {
        // Cleared under the lock because getWallpaperColors reads getWatch under the same lock to
        // decide whether it may cache.
        synchronized (this) {
            data.setWatch(null);
        }
        if (completion != null) {
            try {
                completion.onWallpaperChanged();
            } catch (RemoteException e) {
                // the caller is gone
            }
        }
        // With the watch now cleared, these colours are computed from the finished file and
        // cached.
        notifyCallbacks(data.getUserId(), getWallpaperColors(data.getWhichPending(), data.getUserId()), data.getWhichPending());
    }

    private void notifyCallbacks(int userId, WallpaperColorsInfo colors, int which) {
        WallpaperColors framework = null;
        if (colors != null) {
            // Converts by writing into a parcel and reading back, so WallpaperColorsInfo must
            // write the same layout that WallpaperColors reads.
            Parcel parcel = Parcel.obtain();
            colors.writeToParcel(parcel, 0);
            // Rewinds to the start so the constructor reads what was just written.
            parcel.setDataPosition(0);
            framework = new WallpaperColors(parcel);
            parcel.recycle();
        }
        RemoteCallbackList<IWallpaperManagerCallback> list;
        synchronized (this) {
            // Only the lookup holds the lock; the broadcast below makes remote calls without it.
            list = getCallbacks(userId);
        }
        for (int i = list.beginBroadcast() - 1; i >= 0; i--) {
            try {
                list.getBroadcastItem(i).onWallpaperChanged();
                if (framework != null) {
                    // Colours go out only when known; clearWallpaper passes null, so it sends
                    // onWallpaperChanged alone.
                    list.getBroadcastItem(i).onWallpaperColorsChanged(framework, which, userId);
                }
            } catch (RemoteException e) {
                // the list drops dead callbacks itself
            }
        }
        // Every beginBroadcast must be matched by finishBroadcast before the next broadcast can
        // begin.
        list.finishBroadcast();
    }

    @Override
    public synchronized ParcelFileDescriptor getWallpaper(String callingPackage, IWallpaperManagerCallback cb, int which, Bundle outParams, int userId) {
        WallpaperData data = getSet(userId);
        if (data == null) {
            return null;
        }
        if (cb != null) {
            // A reader's callback is registered, so later sets and clears notify it too.
            getCallbacks(userId).register(cb);
        }
        if (outParams != null) {
            // These are the dimension hints from setDimensionHints, not the size of the image.
            outParams.putInt("width", data.getWidth());
            outParams.putInt("height", data.getHeight());
        }
        try {
            return ParcelFileDescriptor.open(new File(data.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    /** Worked out from the image on first use and kept until the next set. */
    @Override
    public synchronized WallpaperColorsInfo getWallpaperColors(int which, int userId) {
        WallpaperData data = getSet(userId);
        if (data == null) {
            return null;
        }
        if (data.getPrimaryColors() == null) {
            Bitmap bitmap = BitmapFactory.decodeFile(data.getPath());
            if (bitmap == null) {
                return null;
            }
            WallpaperColorsInfo colors = WallpaperColorsInfo.from(WallpaperColors.fromBitmap(bitmap));
            BitmapUtils.recycle(bitmap);
            // A non-null watch means the file is still being written, so the colours are returned
            // but not cached.
            if (data.getWatch() != null) {
                // still being written: these colours may be of part of the image
                return colors;
            }
            // Cached and saved until setWallpaper or clearWallpaper resets them.
            data.setPrimaryColors(colors);
            file.save();
        }
        return data.getPrimaryColors();
    }

    @Override
    public void clearWallpaper(String callingPackage, int which, int userId) {
        synchronized (this) {
            WallpaperData data = getSet(userId);
            if (data == null) {
                return;
            }
            // Deleting the image and nulling the path make getSet return null from now on.
            FileUtils.deleteFile(new File(data.getPath()));
            data.setPath(null);
            data.setName(null);
            data.setCrop(null);
            data.setPrimaryColors(null);
            // The id changes on a clear as well as on a set.
            data.setId(wallpapers.generateId());
            file.save();
        }
        notifyCallbacks(userId, null, which);
    }

    @Override
    public synchronized int getWallpaperIdForUser(int which, int userId) {
        WallpaperData data = getSet(userId);
        // -1 stands for no wallpaper.
        return data != null ? data.getId() : -1;
    }

    @Override
    public synchronized String getWallpaperName(int userId) {
        // Read from the raw record, so no image file is needed; after a clear it is null.
        WallpaperData data = wallpapers.getWallpaper(userId);
        return data != null ? data.getName() : null;
    }

    @Override
    public synchronized boolean hasNamedWallpaper(String name) {
        return wallpapers.hasWallpaperNamed(name);
    }

    @Override
    public synchronized void setDimensionHints(int width, int height, int userId, String callingPackage) {
        WallpaperData data = getOrCreate(userId);
        data.setWidth(width);
        data.setHeight(height);
        file.save();
    }

    @Override
    public synchronized int getWidthHint(int userId) {
        WallpaperData data = wallpapers.getWallpaper(userId);
        return data != null ? data.getWidth() : 0;
    }

    @Override
    public synchronized int getHeightHint(int userId) {
        WallpaperData data = wallpapers.getWallpaper(userId);
        return data != null ? data.getHeight() : 0;
    }

    /** Padding is for a live wallpaper's engine, which a sandbox user has not. */
    @Override
    public void setDisplayPadding(int userId, Rect padding, String callingPackage) {
    }

    @Override
    public WallpaperInfo getWallpaperInfo(int userId) {
        // A sandbox user has no live wallpaper, so there is never any info to return.
        return null;
    }

    @Override
    public boolean isSetWallpaperAllowed(String callingPackage) {
        return true;
    }

    @Override
    public boolean isWallpaperSupported(String callingPackage) {
        return true;
    }

    @Override
    public synchronized void addOnColorsChangedListener(IWallpaperManagerCallback cb, int userId) {
        getCallbacks(userId).register(cb);
    }

    @Override
    public synchronized void removeOnColorsChangedListener(IWallpaperManagerCallback cb, int userId) {
        getCallbacks(userId).unregister(cb);
    }
}
