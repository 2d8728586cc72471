package com.obvonix.image.editor.base;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

import net.kk.yuv.util.YuvUtil;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a picture file (any format BitmapFactory knows, including the JPEG that YuvUtil.save writes
 * under a .yuv name) on a worker thread.
 */
public class ImageLoader {
    public interface Callback {
        void onLoaded(Image image);
    }

    private final Handler handler;

    public ImageLoader(Context context) {
        handler = new Handler(context.getMainLooper());
    }

    /**
     * The callback runs on the main thread, with null when the file is missing or cannot be decoded.
     */
    public void load(String path, Callback callback) {
        new Thread(() -> {
            Image image = decode(path);
            handler.post(() -> callback.onLoaded(image));
        }, "image-loader").start();
    }

    private static Image decode(String path) {
        Bitmap bitmap = null;
        if (path != null) {
            try (InputStream in = new FileInputStream(path)) {
                bitmap = BitmapFactory.decodeStream(in);
            } catch (IOException e) {
                // missing or unreadable: no image
            }
        }
        if (bitmap == null) {
            return null;
        }
        Image image = new Image(path, YuvUtil.fromBitmap(bitmap));
        bitmap.recycle();
        return image;
    }
}
