package com.obvonix.image.editor.base;

import net.kk.yuv.YuvI420;

/**
 * A loaded picture: the file it came from and its pixels, which the editor replaces as it edits.
 */
public class Image {
    private final String path;
    private YuvI420 data;

    public Image(String path, YuvI420 data) {
        this.path = path;
        this.data = data;
    }

    public String getPath() {
        return path;
    }

    public YuvI420 getData() {
        return data;
    }

    public void setData(YuvI420 data) {
        this.data = data;
    }
}
