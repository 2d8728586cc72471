/*
 * Stores one static IImageProvider through init and hands it out through getImageProvider; until
 * init runs, the getter returns null.
 */
package com.obvonix.image.editor;

/**
 * 图片编辑入口，需要先调用<code>init</code>方法
 */
public class ImageEditor {

    private static IImageProvider imageProvider;


    /**
     * 获取图片编辑提供者，需要先设置{@link #init(IImageProvider)}
     */
    public static IImageProvider getImageProvider() {
        return imageProvider;
    }

    public static void init(IImageProvider imageProvider) {
        // A later call replaces the provider for every caller, with no synchronization.
        ImageEditor.imageProvider = imageProvider;
    }


}
