/*
 * Shows one loaded frame as six previews: front and back versions at three target sizes. The first
 * pair comes from the image provider's preview path using preRotation, and the other two pairs
 * come from its take-image path using rotation. Each result is copied and turned a quarter turn
 * before it is drawn. The default sizes can be replaced entry by entry with a PreSizes extra. The
 * frame is loaded once on the first resume, and a temporary frame file made by start(Context, Yuv,
 * ...) is deleted when the screen finishes.
 */
package com.obvonix.image.editor.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Size;
import android.widget.Toast;

import com.obvonix.image.editor.ImageEditor;
import com.obvonix.image.editor.R;
import com.obvonix.image.editor.base.Image;
import com.obvonix.image.editor.base.ImageLoader;
import com.obvonix.image.editor.base.PreSizes;
import com.obvonix.image.editor.ui.widget.SurfaceItemHolder;

import java.io.File;
import java.io.IOException;

import net.kk.yuv.Yuv;
import net.kk.yuv.YuvI420;
import net.kk.yuv.util.YuvUtil;

public class PreViewCameraActivity extends BaseActivity {
    /**
     * onDestroy deletes only files whose names match this prefix and suffix and that sit in the
     * temp directory.
     */
    private static final String TEMP_FRAME_PREFIX = "yuv_";
    private static final String TEMP_FRAME_SUFFIX = ".yuv";

    /**
     * Plain start with no result; the extra keys match those read in onCreate.
     */
    public static void start(Context context, String path, int rotation, int preRotation) {
        Intent intent = new Intent(context, PreViewCameraActivity.class);
        intent.putExtra(Intent.EXTRA_STREAM, path);
        intent.putExtra("rotation", rotation);
        intent.putExtra("pre_rotation", preRotation);
        context.startActivity(intent);
    }
    
    /**
     * Same as the four-argument start, but adds per-entry size overrides that onCreate reads from
     * "sizes".
     */
    public static void start(Context context, String path, int rotation, int preRotation, PreSizes sizes) {
        Intent intent = new Intent(context, PreViewCameraActivity.class);
        intent.putExtra(Intent.EXTRA_STREAM, path);
        intent.putExtra("rotation", rotation);
        intent.putExtra("pre_rotation", preRotation);
        intent.putExtra("sizes", sizes);
        context.startActivity(intent);
    }

    /**
     * The frame is passed through a temporary file because the activity receives a path; the
     * activity deletes it when it finishes. False means the file could not be written (what was
     * written is deleted), and the caller then shows a failure toast.
     */
    public static boolean start(Context context, Yuv image, int rotation, int preRotation) {
        File file = null;
        try {
            file = File.createTempFile(TEMP_FRAME_PREFIX, TEMP_FRAME_SUFFIX);
            YuvUtil.save(image, file, 100);
            start(context, file.getAbsolutePath(), rotation, preRotation);
            return true;
        } catch (IOException e) {
            if (file != null) {
                file.delete();
            }
            return false;
        }
    }

    private ImageLoader imageLoader;
    private String imagePath;
    private boolean loadRequested;
    /**
     * Six holders in front/back pairs: 0 and 1 for the preview size, 2 and 3 for the first
     * take-image size, 4 and 5 for the second.
     */
    private SurfaceItemHolder[] itemHolders;
    /**
     * Index 0 is the preview size and indexes 1 and 2 are the take-image sizes; each label shows
     * the size it used.
     */
    private final Size[] previewSizes = new Size[3];
    private int rotation;
    private int preRotation;

    /**
     * A null load leaves all six surfaces empty and shows an error toast.
     */
    private void onImageLoaded(ProgressDialog progress, Image data) {
        if (data == null) {
            progress.dismiss();
            Toast.makeText(getContext(), getString(R.string.load_image_error), Toast.LENGTH_SHORT).show();
            return;
        }
        drawPreviews(data.getData());
        progress.dismiss();
    }

    /**
     * The last provider argument is false for the front version and true for the back version,
     * matching the front and back labels drawn under them.
     */
    private void drawPreviews(YuvI420 input) {

        int width = previewSizes[0].getWidth();
        int height = previewSizes[0].getHeight();

        // The preview pair is built with preRotation, and both take-image pairs use rotation.
        YuvI420 frontPreview = ImageEditor.getImageProvider().getPreviewData(input, preRotation, width, height, false);
        frontPreview = rotateImage(frontPreview);

        YuvI420 backPreview = ImageEditor.getImageProvider().getPreviewData(input, preRotation, width, height, true);
        backPreview = rotateImage(backPreview);

        // draw returns an object whose setText puts a label on the same holder, here showing the
        // size that was used.
        itemHolders[0].draw(frontPreview).setText(getString(R.string.desc_preview_front, width, height));
        itemHolders[1].draw(backPreview).setText(getString(R.string.desc_preview_back, width, height));

        width = previewSizes[1].getWidth();
        height = previewSizes[1].getHeight();

        frontPreview = ImageEditor.getImageProvider().getTakeImageData(input, rotation, width, height, false);
        frontPreview = rotateImage(frontPreview);
        backPreview = ImageEditor.getImageProvider().getTakeImageData(input, rotation, width, height, true);
        backPreview = rotateImage(backPreview);

        itemHolders[2].draw(frontPreview).setText(getString(R.string.desc_takeimage_front, width, height));
        itemHolders[3].draw(backPreview).setText(getString(R.string.desc_takeimage_back, width, height));

        width = previewSizes[2].getWidth();
        height = previewSizes[2].getHeight();

        frontPreview = ImageEditor.getImageProvider().getTakeImageData(input, rotation, width, height, false);
        frontPreview = rotateImage(frontPreview);
        backPreview = ImageEditor.getImageProvider().getTakeImageData(input, rotation, width, height, true);
        backPreview = rotateImage(backPreview);

        itemHolders[4].draw(frontPreview).setText(getString(R.string.desc_takeimage_front, width, height));
        itemHolders[5].draw(backPreview).setText(getString(R.string.desc_takeimage_back, width, height));
    }

    /**
     * Rotates a copy by a quarter turn: a provider may hand back the shared input itself.
     */
    private YuvI420 rotateImage(YuvI420 image) {
        image = image.copy();
        image.rotate(1);
        return image;
    }

    private void loadImage(String path) {
        ProgressDialog progress = ProgressDialog.show(this, null, getString(R.string.tip_load_image));
        imageLoader.load(path, value -> {
            onImageLoaded(progress, value);
        });
    }

    /**
     * The loadRequested guard keeps later resumes from loading and redrawing again.
     */
    private void maybeLoadImage() {
        if (loadRequested) {
            return;
        }
        loadRequested = true;
        loadImage(imagePath);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_preview);

        // Defaults used whenever the sizes extra is absent or has no entry for an index.
        previewSizes[0] = new Size(1440, 1080);//4:3
        previewSizes[1] = new Size(1980, 1080);
        previewSizes[2] = new Size(4000, 3000);//4:3

        if (getIntent().hasExtra("sizes")) {
            PreSizes sizes = getIntent().getParcelableExtra("sizes");
            if (sizes != null) {
                // Entries are looked up by index 0 to 2; a null entry keeps the default for that
                // slot.
                for (int i = 0; i < previewSizes.length; i++) {
                    Size size = sizes.getSize(i);
                    if (size != null) {
                        previewSizes[i] = size;
                    }
                }
            }
        }

        // Each holder wraps one of six views from the layout, in the same order the pairs are
        // drawn.
        itemHolders = new SurfaceItemHolder[6];
        itemHolders[0] = new SurfaceItemHolder(findViewById(R.id.item1));
        itemHolders[1] = new SurfaceItemHolder(findViewById(R.id.item2));
        itemHolders[2] = new SurfaceItemHolder(findViewById(R.id.item3));
        itemHolders[3] = new SurfaceItemHolder(findViewById(R.id.item4));
        itemHolders[4] = new SurfaceItemHolder(findViewById(R.id.item5));
        itemHolders[5] = new SurfaceItemHolder(findViewById(R.id.item6));

        setTitleText(getString(R.string.activity_preview_image));
        bindBackButton();
        imageLoader = new ImageLoader(this);

        imagePath = getIntent().getStringExtra(Intent.EXTRA_STREAM);
        rotation = getIntent().getIntExtra("rotation", 0);
        preRotation = getIntent().getIntExtra("pre_rotation", 0);
    }

    /**
     * Releases each holder and then removes the temporary frame before super.onDestroy.
     */
    @Override
    protected void onDestroy() {
        if (itemHolders != null) {
            for (SurfaceItemHolder holder : itemHolders) {
                holder.release();
            }
        }
        // The temporary frame file of start(Context, Yuv, ...) goes with the screen.
        File frame = imagePath == null ? null : new File(imagePath).getAbsoluteFile();
        // The file is deleted only when the screen is finishing, not when it is being recreated.
        // It must have the temp prefix and suffix and its parent must be java.io.tmpdir, the
        // directory File.createTempFile uses when none is given, so files passed in by path are
        // kept.
        if (isFinishing() && frame != null && frame.getName().startsWith(TEMP_FRAME_PREFIX) && frame.getName().endsWith(TEMP_FRAME_SUFFIX)
                && new File(System.getProperty("java.io.tmpdir")).getAbsoluteFile().equals(frame.getParentFile())) {
            frame.delete();
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        maybeLoadImage();
    }

    /**
     * Only a gain of focus is passed on, to all six holders.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && itemHolders != null) {
            for (SurfaceItemHolder holder : itemHolders) {
                holder.onWindowFocusChanged(hasFocus);
            }
        }
    }
}
