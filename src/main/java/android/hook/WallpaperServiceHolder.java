/*
 * Declares reflection handles for WallpaperManager and its nested Globals class; each static field
 * is named after the framework member it stands for.
 */
package android.hook;

import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.IInterface;

/**
 * Mirror of android.app.WallpaperManager and its process-wide Globals.
 */
public class WallpaperServiceHolder {
    public static Class<?> TYPE = ReflectionHelper.bindClass(WallpaperServiceHolder.class, WallpaperManager.class);
    public static RefField<Context> mContext;
    public static RefStaticField<Object> sGlobals;
    /**
     * Gives getBitmap's parameter list, a single boolean.
     */
    @ParamTypes(a = {boolean.class})
    public static RefMethod<Bitmap> getBitmap;

    public static class Globals {
        /**
         * The nested class is looked up by its binary name with "$", because it is not public API.
         */
        public static Class<?> TYPE = ReflectionHelper.bindClassByName(Globals.class, "android.app.WallpaperManager$Globals");
        public static RefField<IInterface> mService;
        public static RefField<Object> mCachedWallpaper;
    }
}
