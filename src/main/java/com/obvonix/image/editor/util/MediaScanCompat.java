package com.obvonix.image.editor.util;

import android.content.Context;
import android.media.MediaScannerConnection;

import java.io.File;

/**
 * Asks the media scanner to index saved files so that galleries see them. Each scan opens its own
 * scanner connection, which closes when that scan is done; close() stops later scans.
 */
public class MediaScanCompat {
    private Context context;

    public MediaScanCompat(Context context) {
        this.context = context.getApplicationContext();
    }

    public void scanFile(File file) {
        if (context != null) {
            MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, null);
        }
    }

    public void close() {
        context = null;
    }
}
