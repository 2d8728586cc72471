/*
 * Gives sandboxed code a wallpaper API backed by the IVirtualWallpaperService binder, and paints
 * the window backgrounds of registered activities with the wallpaper. Each remote-call method gets
 * the service through getWallpaperService, which relies on ISandboxManager's getRemoteService, and
 * hands any RemoteException to ProcessHelper.rethrowAsRuntime. The background path works in three
 * steps: register(Activity) records an activity's hash code, onResume refreshes the shared
 * cachedBitmap and applies it, and unregister drops the entry. All three steps do nothing when the
 * config asks for the outside wallpaper. register() separately installs a listener on releases
 * before O_MR1, so the loaded wallpaper is forgotten whenever it changes.
 */
package com.jalsatix.virtual.core.api;

import android.app.Activity;
import android.app.IWallpaperManagerCallback;
import android.app.WallpaperColors;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hook.BitmapUtils;
import android.hook.IVirtualWallpaperService;
import android.hook.Lazy;
import android.hook.PhoneWindowRef;
import android.hook.ProcessHelper;
import android.hook.WallpaperServiceHolder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.view.Window;

import com.jalsatix.virtual.core.AppProcess;
import com.jalsatix.virtual.core.SandboxEngine;
import com.jalsatix.virtual.models.WallpaperColorsInfo;

import java.util.ArrayList;
import java.util.List;

public class VWallpaperManager extends ISandboxManager {
    private static Lazy<VWallpaperManager> instanceHolder = new Lazy<>(VWallpaperManager::new);
    private static final String TAG = "VWallpaperManager";
    private static final boolean DEBUG = false;
    /**
     * Hash codes of activities between register(Activity) and unregister; onResume repaints only
     * these. Entries are compared as Integer values, so two activities with equal hash codes share
     * one entry.
     */
    private final List<Integer> registeredActivities = new ArrayList<>();
    /**
     * Last bitmap produced by loadWallpaperBitmap, shared by all registered activities and
     * replaced only in refreshWallpaperCache.
     */
    private Bitmap cachedBitmap;

    /**
     * Hands IVirtualWallpaperService.class to ISandboxManager; the binder it supplies is typed
     * through toServiceInterface.
     */
    private VWallpaperManager() {
        super(IVirtualWallpaperService.class);
    }

    /**
     * Uses the first reflective source that is available: the getBitmap method called with false,
     * or otherwise the cached wallpaper field of the sGlobals object. If that yields null, it
     * falls back to getDrawable when that returns a BitmapDrawable, and returns null when every
     * source fails.
     */
    private Bitmap loadWallpaperBitmap(Activity activity) {
        Bitmap bmp = null;
        if (WallpaperServiceHolder.getBitmap != null) {
            bmp = WallpaperServiceHolder.getBitmap.call(WallpaperManager.getInstance(activity), false);
        } else if (WallpaperServiceHolder.sGlobals != null && WallpaperServiceHolder.Globals.mCachedWallpaper != null) {
            Object wpm = WallpaperServiceHolder.sGlobals.get();
            if (wpm != null) {
                bmp = (Bitmap) WallpaperServiceHolder.Globals.mCachedWallpaper.get(wpm);
            }
        }

        if (bmp == null) {
            Drawable drawable = WallpaperManager.getInstance(activity).getDrawable();
            if (drawable instanceof BitmapDrawable) {
                bmp = ((BitmapDrawable) drawable).getBitmap();
            }
        }

        return bmp;
    }

    /**
     * A null cachedBmp makes the method load the bitmap itself before comparing.
     */
    private void applyWallpaperBackground(Activity activity, Bitmap cachedBmp) {
        final Window window = activity.getWindow();
        Bitmap bitmap = cachedBmp;

        boolean needUpdate = false;
        // With no bitmap from either the cache or the loader there is nothing to compare, so the
        // background is set directly from getDrawable.
        if (bitmap == null) {
            bitmap = loadWallpaperBitmap(activity);
            if (bitmap == null) {
                needUpdate = true;
            }
        }

        if (!needUpdate) {
            // check old wallpaper; skip the update only if it already shows this bitmap
            needUpdate = true;
            Class<?> type = window.getClass();
            // The class must match exactly: only a window whose class is PhoneWindowRef.TYPE has
            // its current background inspected, and any other window is always updated.
            if (type == PhoneWindowRef.TYPE) {
                Drawable oldBackground = PhoneWindowRef.mBackgroundDrawable.get(window);
                if (oldBackground instanceof BitmapDrawable) {
                    Bitmap oldBitmap = ((BitmapDrawable) oldBackground).getBitmap();
                    if (oldBitmap != bitmap) {
                        // The outgoing bitmap is recycled before setBackgroundDrawable replaces
                        // it, so it must not still be drawn anywhere else.
                        BitmapUtils.recycle(oldBitmap);
                    } else {
                        needUpdate = false;
                    }
                }
            }
        }
        if (needUpdate) {
            // The new background is WallpaperManager's own drawable, not the bitmap compared
            // above.
            window.setBackgroundDrawable(WallpaperManager.getInstance(activity).getDrawable());
        }
    }

    private Bitmap refreshWallpaperCache(Activity activity) {
        Bitmap newBitmap = loadWallpaperBitmap(activity);
        Bitmap oldBitmap = this.cachedBitmap;
        // Compares by identity, for example: with cache A, loading A again leaves the cache
        // untouched; loading B recycles A and caches B; loading null recycles A and caches null.
        if (oldBitmap != newBitmap) {
            if (oldBitmap != null) {
                BitmapUtils.recycle(oldBitmap);
            }
            this.cachedBitmap = newBitmap;
        }
        return this.cachedBitmap;
    }

    public static VWallpaperManager get() {
        return instanceHolder.get();
    }

    /** The sandbox user of this process: the guest's, or 0 outside a guest process. */
    private int getUserId() {
        return AppProcess.getAppUserId();
    }

    /**
     * Routes through getWallpaperService, which calls super.getRemoteService, so this override
     * doesn't call itself.
     */
    @Override
    protected IInterface getRemoteService() throws RemoteException {
        return getWallpaperService();
    }

    @Override
    protected IInterface toServiceInterface(IBinder service) {
        return asWallpaperInterface(service);
    }

    /**
     * Wraps a raw binder as the typed service interface that getWallpaperService casts to.
     */
    protected IVirtualWallpaperService asWallpaperInterface(IBinder service) {
        return IVirtualWallpaperService.Stub.asInterface(service);
    }

    public void clearWallpaper(String who, int which, int userId) {
        try {
            getWallpaperService().clearWallpaper(who, which, userId);
        } catch (RemoteException e) {
            ProcessHelper.rethrowAsRuntime(e);
        }
    }

    protected IVirtualWallpaperService getWallpaperService() throws RemoteException {
        return (IVirtualWallpaperService) super.getRemoteService();
    }

    public int getHeightHint(int userId) {
        try {
            return getWallpaperService().getHeightHint(userId);
        } catch (RemoteException e) {
            // If rethrowAsRuntime returns null instead of throwing, unboxing here throws
            // NullPointerException. The same holds for the other int and boolean results below.
            return ProcessHelper.rethrowAsRuntime(e);
        }
    }

    public String getName(int userId) {
        try {
            return getWallpaperService().getWallpaperName(userId);
        } catch (RemoteException e) {
            return ProcessHelper.rethrowAsRuntime(e);
        }
    }

    public ParcelFileDescriptor getWallpaper(String who, IWallpaperManagerCallback cb, int which, Bundle outParams, int userId) {
        try {
            return getWallpaperService().getWallpaper(who, cb, which, outParams, userId);
        } catch (RemoteException e) {
            return ProcessHelper.rethrowAsRuntime(e);
        }
    }

    public WallpaperColorsInfo getWallpaperColors(int which, int userId) {
        try {
            return getWallpaperService().getWallpaperColors(which, userId);
        } catch (RemoteException e) {
            return ProcessHelper.rethrowAsRuntime(e);
        }
    }

    public int getWallpaperIdForUser(int which, int userId) {
        try {
            return getWallpaperService().getWallpaperIdForUser(which, userId);
        } catch (RemoteException e) {
            return ProcessHelper.rethrowAsRuntime(e);
        }
    }

    public WallpaperInfo getWallpaperInfo(int userId) {
        try {
            return getWallpaperService().getWallpaperInfo(userId);
        } catch (RemoteException e) {
            return ProcessHelper.rethrowAsRuntime(e);
        }
    }

    public int getWidthHint(int userId) {
        try {
            return getWallpaperService().getWidthHint(userId);
        } catch (RemoteException e) {
            return ProcessHelper.rethrowAsRuntime(e);
        }
    }

    public boolean hasNamedWallpaper(String who) {
        try {
            return getWallpaperService().hasNamedWallpaper(who);
        } catch (RemoteException e) {
            return ProcessHelper.rethrowAsRuntime(e);
        }
    }

    public boolean isSetWallpaperAllowed(String who) {
        try {
            return getWallpaperService().isSetWallpaperAllowed(who);
        } catch (RemoteException e) {
            return ProcessHelper.rethrowAsRuntime(e);
        }
    }

    public boolean isWallpaperSupported(String who) {
        try {
            return getWallpaperService().isWallpaperSupported(who);
        } catch (RemoteException e) {
            return ProcessHelper.rethrowAsRuntime(e);
        }
    }

    /**
     * Each resume of a registered activity reloads the wallpaper into the shared cache before
     * applying it, so a wallpaper changed while the activity was paused is picked up.
     */
    public void onResume(Activity activity) {
        if (SandboxEngine.getConfig().isUseOutsideWallpaper()) {
            return;
        }
        if (this.registeredActivities.contains(activity.hashCode())) {
            Bitmap bitmap = refreshWallpaperCache(activity);
            applyWallpaperBackground(activity, bitmap);
        }
    }

    public void register() {
        // Acts only on releases below O_MR1 (API 27); on later releases this method does nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1) {
            // Any failure, including the RuntimeException that rethrowAsRuntime may raise, is
            // swallowed, so the listener setup is best effort.
            try {
                registerWallpaperColorsCallback(new IWallpaperManagerCallback.Stub() {
                    private void forgetWallpaper() {
                        // drop the loaded wallpaper so it is reloaded on next use
                        WallpaperManager.getInstance(SandboxEngine.get().getContext()).forgetLoadedWallpaper();
                    }

                    @Override
                    public void onWallpaperChanged() {
                        // Binder callbacks run on a binder thread, so the reset is posted to the
                        // main handler instead of running here.
                        ProcessHelper.getMainHandler().post(() -> forgetWallpaper());
                    }

                    @Override
                    public void onWallpaperColorsChanged(WallpaperColors colors, int which, int userId) {
                        // only a new image needs the loaded wallpaper dropped
                    }
                }, getUserId());
            } catch (Throwable e) {
                // ignored
            }
        }
    }

    public void register(Activity activity) {
        if (SandboxEngine.getConfig().isUseOutsideWallpaper()) {
            return;
        }

        // Adds at most one entry per hash code, so an activity registered twice needs only one
        // unregister.
        int hashCode = activity.hashCode();
        if (!this.registeredActivities.contains(hashCode)) {
            this.registeredActivities.add(hashCode);
        }
    }

    /**
     * Adds cb as a colors listener for userId on the service; register() uses this with its own
     * anonymous callback.
     */
    public void registerWallpaperColorsCallback(IWallpaperManagerCallback cb, int userId) {
        try {
            getWallpaperService().addOnColorsChangedListener(cb, userId);
        } catch (RemoteException e) {
            ProcessHelper.rethrowAsRuntime(e);
        }
    }

    public void setDimensionHints(int width, int height, int userId, String who) {
        try {
            getWallpaperService().setDimensionHints(width, height, userId, who);
        } catch (RemoteException e) {
            ProcessHelper.rethrowAsRuntime(e);
        }
    }

    public void setDisplayPadding(int userId, Rect padding, String who) {
        try {
            getWallpaperService().setDisplayPadding(userId, padding, who);
        } catch (RemoteException e) {
            ProcessHelper.rethrowAsRuntime(e);
        }
    }

    public ParcelFileDescriptor setWallpaper(String who, String callingPackage, Rect dimensions, boolean outLimit, Bundle outParams, int which, IWallpaperManagerCallback completion, int userId) {
        try {
            return getWallpaperService().setWallpaper(who, callingPackage, dimensions, outLimit, outParams, which, completion, userId);
        } catch (RemoteException e) {
            return ProcessHelper.rethrowAsRuntime(e);
        }
    }

    public void unregister(Activity activity) {
        if (SandboxEngine.getConfig().isUseOutsideWallpaper()) {
            return;
        }

        // Boxing to Integer makes remove match by value through remove(Object); an int argument
        // would select List.remove(int) and treat the hash code as an index.
        Integer id = activity.hashCode();
        this.registeredActivities.remove(id);
    }

    /**
     * Removes a listener added through registerWallpaperColorsCallback; the callback created in
     * register() is not stored, so it cannot be passed here.
     */
    public void unregisterWallpaperColorsCallback(IWallpaperManagerCallback cb, int userId) {
        try {
            getWallpaperService().removeOnColorsChangedListener(cb, userId);
        } catch (RemoteException e) {
            ProcessHelper.rethrowAsRuntime(e);
        }
    }
}
