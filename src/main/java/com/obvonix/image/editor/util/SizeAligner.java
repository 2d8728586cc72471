package com.obvonix.image.editor.util;

/**
 * I420 keeps one chroma sample for each 2x2 pixels, so crop positions and sizes go down to even
 * numbers.
 */
public final class SizeAligner {
    private SizeAligner() {
    }

    public static int align(int value) {
        return value & ~1;
    }
}
