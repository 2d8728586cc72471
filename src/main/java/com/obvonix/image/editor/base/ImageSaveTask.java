package com.obvonix.image.editor.base;

import android.content.Context;
import android.os.Handler;

import com.obvonix.image.editor.IImageProvider;
import com.obvonix.image.editor.ImageEditor;

import java.io.File;
import java.io.IOException;

import net.kk.yuv.YuvI420;
import net.kk.yuv.util.YuvUtil;

/**
 * Writes a picture on a worker thread. The provider given to ImageEditor.init reads the source
 * file's EXIF for the edited pixels and writes the file; with no provider the pixels are written as
 * a JPEG of the given quality.
 */
public class ImageSaveTask {
    public interface Callback {
        void onSaved(boolean success);
    }

    private final Handler handler;

    public ImageSaveTask(Context context) {
        handler = new Handler(context.getMainLooper());
    }

    /**
     * The callback runs on the main thread.
     */
    public void save(Image image, File file, int quality, Callback callback) {
        String source = image.getPath();
        YuvI420 data = image.getData();
        new Thread(() -> {
            boolean success = write(source, data, file, quality);
            handler.post(() -> callback.onSaved(success));
        }, "image-save").start();
    }

    private static boolean write(String source, YuvI420 data, File file, int quality) {
        IImageProvider provider = ImageEditor.getImageProvider();
        if (provider != null) {
            return provider.save(file.getAbsolutePath(), data, provider.readExif(source, data));
        }
        try {
            YuvUtil.save(data, file, quality);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
