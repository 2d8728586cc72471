/*
 * Stand-in for the outside YUV library net.kk.yuv (a native libyuv wrapper that no package registry
 * serves): only the members the image editor calls, done in plain Java.
 */
package net.kk.yuv;

/**
 * I420: a full-size Y plane, then U and V planes of half width and half height (rounded up).
 * Colours convert with the BT.601 video-range formulas that libyuv uses.
 */
public class YuvI420 extends Yuv {

    public YuvI420(int width, int height, byte[] data) {
        super(width, height, data);
    }

    private static int chroma(int size) {
        return (size + 1) / 2;
    }

    private static int clamp(int v) {
        return v < 0 ? 0 : (v > 255 ? 255 : v);
    }

    /**
     * Each chroma sample is the mean of the 2x2 pixels it covers.
     */
    public static YuvI420 fromArgb(int[] argb, int width, int height) {
        int cw = chroma(width);
        int ch = chroma(height);
        byte[] data = new byte[width * height + 2 * cw * ch];
        int uOffset = width * height;
        int vOffset = uOffset + cw * ch;
        for (int cy = 0; cy < ch; cy++) {
            for (int cx = 0; cx < cw; cx++) {
                int r = 0, g = 0, b = 0, n = 0;
                for (int y = 2 * cy; y < Math.min(2 * cy + 2, height); y++) {
                    for (int x = 2 * cx; x < Math.min(2 * cx + 2, width); x++, n++) {
                        int c = argb[y * width + x];
                        int pr = (c >> 16) & 0xff, pg = (c >> 8) & 0xff, pb = c & 0xff;
                        data[y * width + x] = (byte) (((66 * pr + 129 * pg + 25 * pb + 128) >> 8) + 16);
                        r += pr;
                        g += pg;
                        b += pb;
                    }
                }
                r /= n;
                g /= n;
                b /= n;
                data[uOffset + cy * cw + cx] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                data[vOffset + cy * cw + cx] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
            }
        }
        return new YuvI420(width, height, data);
    }

    @Override
    public int[] toArgb() {
        int cw = chroma(width);
        int uOffset = width * height;
        int vOffset = uOffset + cw * chroma(height);
        int[] argb = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int c = 298 * ((data[y * width + x] & 0xff) - 16);
                int i = (y / 2) * cw + x / 2;
                int d = (data[uOffset + i] & 0xff) - 128;
                int e = (data[vOffset + i] & 0xff) - 128;
                argb[y * width + x] = 0xff000000
                        | clamp((c + 409 * e + 128) >> 8) << 16
                        | clamp((c - 100 * d - 208 * e + 128) >> 8) << 8
                        | clamp((c + 516 * d + 128) >> 8);
            }
        }
        return argb;
    }

    public YuvI420 copy() {
        return new YuvI420(width, height, data.clone());
    }

    /**
     * A new picture of the given part. Null when the part leaves the picture, is empty, or starts at
     * an odd position (the chroma planes could not follow it).
     */
    public YuvI420 crop(int left, int top, int width, int height) {
        if (left < 0 || top < 0 || width <= 0 || height <= 0 || left + width > this.width
                || top + height > this.height || (left & 1) != 0 || (top & 1) != 0) {
            return null;
        }
        int cw = chroma(width);
        int ch = chroma(height);
        byte[] out = new byte[width * height + 2 * cw * ch];
        copyPlane(data, 0, this.width, left, top, width, height, out, 0);
        int srcU = this.width * this.height;
        int srcV = srcU + chroma(this.width) * chroma(this.height);
        copyPlane(data, srcU, chroma(this.width), left / 2, top / 2, cw, ch, out, width * height);
        copyPlane(data, srcV, chroma(this.width), left / 2, top / 2, cw, ch, out, width * height + cw * ch);
        return new YuvI420(width, height, out);
    }

    private static void copyPlane(byte[] src, int offset, int stride, int left, int top, int width,
                                  int height, byte[] dst, int dstOffset) {
        for (int y = 0; y < height; y++) {
            System.arraycopy(src, offset + (top + y) * stride + left, dst, dstOffset + y * width, width);
        }
    }

    /**
     * Turns the picture clockwise by the given number of quarter turns, in place.
     */
    public void rotate(int quarterTurns) {
        for (int turn = ((quarterTurns % 4) + 4) % 4; turn > 0; turn--) {
            int cw = chroma(width);
            int ch = chroma(height);
            byte[] out = new byte[data.length];
            rotatePlane(0, width, height, out);
            rotatePlane(width * height, cw, ch, out);
            rotatePlane(width * height + cw * ch, cw, ch, out);
            data = out;
            int w = width;
            width = height;
            height = w;
        }
    }

    /** A quarter turn clockwise: source row y becomes target column (height - 1 - y). */
    private void rotatePlane(int offset, int w, int h, byte[] out) {
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                out[offset + x * h + (h - 1 - y)] = data[offset + y * w + x];
            }
        }
    }

    /**
     * Flips the picture left to right, in place.
     */
    public void mirror() {
        int cw = chroma(width);
        int ch = chroma(height);
        mirrorPlane(0, width, height);
        mirrorPlane(width * height, cw, ch);
        mirrorPlane(width * height + cw * ch, cw, ch);
    }

    private void mirrorPlane(int offset, int w, int h) {
        for (int y = 0; y < h; y++) {
            for (int l = offset + y * w, r = l + w - 1; l < r; l++, r--) {
                byte t = data[l];
                data[l] = data[r];
                data[r] = t;
            }
        }
    }
}
