package android.hook;

import android.graphics.Bitmap;

/**
 * Bitmap helpers of the wallpaper code.
 */
public class BitmapUtils {
    /** Frees the bitmap's pixels; null and already recycled bitmaps are left as they are. */
    public static void recycle(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }
}
