/*
 * Stand-in for the outside YUV library net.kk.yuv (a native libyuv wrapper that no package registry
 * serves): only the members the image editor calls, done in plain Java with android.graphics.
 */
package net.kk.yuv.util;

import android.graphics.Bitmap;

import net.kk.yuv.Yuv;
import net.kk.yuv.YuvI420;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class YuvUtil {
    private YuvUtil() {
    }

    public static Bitmap toBitmap(Yuv yuv) {
        return Bitmap.createBitmap(yuv.toArgb(), yuv.getWidth(), yuv.getHeight(), Bitmap.Config.ARGB_8888);
    }

    public static YuvI420 fromBitmap(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] argb = new int[width * height];
        bitmap.getPixels(argb, 0, width, 0, 0, width, height);
        return YuvI420.fromArgb(argb, width, height);
    }

    /**
     * Writes the picture as a JPEG of the given quality (0..100), whatever the file's name.
     */
    public static void save(Yuv yuv, File file, int quality) throws IOException {
        Bitmap bitmap = toBitmap(yuv);
        try (OutputStream out = new FileOutputStream(file)) {
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)) {
                throw new IOException("cannot encode " + file);
            }
        } finally {
            bitmap.recycle();
        }
    }
}
