package com.obvonix.image.editor;

import net.kk.yuv.YuvI420;

/**
 * Implementations supply every image step: preview frames, captured images, EXIF reading and
 * saving. The EXIF value goes out of readExif and into save as a plain Object, so both methods of
 * one implementation must agree on its concrete type.
 */
public interface IImageProvider {
    /**
     * 处理预览数据
     *
     * @param srcData    原始数据
     * @param camId      相机ID
     * @param ratioId    裁切比例ID
     * @param screenDir  屏幕方向
     * @param displayOn  是否在屏幕显示
     * @return 用以预览的数据
     */
    YuvI420 getPreviewData(YuvI420 srcData, int camId, int ratioId, int screenDir, boolean displayOn);

    /**
     * 处理拍摄完后的图片
     *
     * @param srcData     原始数据
     * @param camId       相机ID
     * @param ratioId     裁切比例ID
     * @param screenDir   屏幕方向
     * @param flashStatus 闪光灯状态
     * @return 用以保存的数据
     * @see #getPreviewData(YuvI420, int, int, int, boolean)
     */
    YuvI420 getTakeImageData(YuvI420 srcData, int camId, int ratioId, int screenDir, boolean flashStatus);

    /**
     * 获取图像的EXIF信息
     *
     * @param jpegPath       原始jpeg图片
     * @param croppedYuvI420 裁切后的I420数据
     * @return EXIF信息
     */
    Object readExif(String jpegPath, YuvI420 croppedYuvI420);

    /**
     * 保存图片
     *
     * @param filePath 保存路径
     * @param data     需要保存的数据
     * @param exif     EXIF信息
     * @return true 表示保存成功
     */
    boolean save(String filePath, YuvI420 data, Object exif);

}
