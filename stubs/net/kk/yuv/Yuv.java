/*
 * Stand-in for the outside YUV library net.kk.yuv (a native libyuv wrapper that no package registry
 * serves): only the members the image editor calls, done in plain Java.
 */
package net.kk.yuv;

/**
 * A picture in a YUV layout: its size and its planes in one byte array.
 */
public abstract class Yuv {
    protected int width;
    protected int height;
    protected byte[] data;

    protected Yuv(int width, int height, byte[] data) {
        this.width = width;
        this.height = height;
        this.data = data;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * The picture as ARGB_8888 pixels, row by row.
     */
    public abstract int[] toArgb();
}
