/*
 * Lets the user edit one YUV I420 frame read from a file path: rotate, mirror, crop to a fixed
 * aspect ratio, save in place or under a new name, or preview it. The frame is loaded into image
 * on the first resume. Each edit changes image's data and redraws it through itemHolder, and
 * modified records unsaved edits so back can ask before leaving. Crop mode is marked only by the
 * overlay's visibility: while the overlay is visible, the save and crop buttons apply the crop and
 * the preview button cancels it. A successful save hands the file back to the caller as the
 * activity result and finishes.
 */
package com.obvonix.image.editor.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.obvonix.image.editor.R;
import com.obvonix.image.editor.base.Image;
import com.obvonix.image.editor.base.ImageLoader;
import com.obvonix.image.editor.base.ImageSaveTask;
import com.obvonix.image.editor.ui.widget.CropOverlay;
import com.obvonix.image.editor.ui.widget.SurfaceItemHolder;
import com.obvonix.image.editor.util.MediaScanCompat;
import com.obvonix.image.editor.util.SizeAligner;

import java.io.File;

import net.kk.yuv.YuvI420;

public class ImageEditActivity extends BaseActivity {
    /**
     * Crop choices from the popup menu; applyCropMode maps each one to an aspect ratio on the
     * overlay.
     */
    private static final int MODE_CROP_3_4 = 1;
    private static final int MODE_CROP_9_16 = 2;
    private static final int MODE_CROP_10_16 = 4;

    /**
     * Starts the editor for a result; the three extras are read back under the same keys in
     * onCreate. The result is RESULT_OK with the saved file's URI and path, or RESULT_CANCELED if
     * nothing was saved.
     */
    public static void start(Activity activity, int requestCode, String path, int rotation, int preRotation) {
        Intent intent = new Intent(activity, ImageEditActivity.class);
        intent.putExtra(Intent.EXTRA_STREAM, path);
        intent.putExtra("rotation", rotation);
        intent.putExtra("pre_rotation", preRotation);
        activity.startActivityForResult(intent, requestCode);
    }
    
    /**
     * Null until the first load succeeds; every edit handler checks it before touching the frame.
     */
    private Image image;
    private ImageLoader imageLoader;
    private ImageSaveTask saveTask;
    private SurfaceItemHolder itemHolder;
    private MediaScanCompat mediaScanner;
    private CropOverlay cropView;
    private TextView btnSave;
    private TextView btnCrop;
    private TextView btnSaveAs;
    private TextView btnPreview;
    private View buttonLayout;
    private int rotation;
    private int preRotation;
    private String imagePath;
    /**
     * Makes sure only the first onResume loads the file, so returning from the preview screen
     * keeps the in-memory edits.
     */
    private boolean loadRequested;
    /**
     * True only while redrawImage runs its draw; edit and save handlers do nothing while it is
     * set.
     */
    private boolean drawing = false;
    /**
     * Set by crop, rotate and mirror, and cleared only by a successful save; back asks before
     * leaving while it is set.
     */
    private boolean modified = false;
    
    /**
     * A null result leaves any earlier image in place and only shows an error toast; the progress
     * dialog is dismissed on both paths.
     */
    private void onImageLoaded(ProgressDialog progress, Image data) {
        if (data == null) {
            progress.dismiss();
            Toast.makeText(getContext(), getString(R.string.load_image_error), Toast.LENGTH_SHORT).show();
            return;
        }
        image = data;

        redrawImage();
        progress.dismiss();
    }

    /**
     * The loader reports through a callback, and the progress dialog stays up until onImageLoaded
     * dismisses it.
     */
    private void loadImage(String path) {
        ProgressDialog progress = ProgressDialog.show(this, null, getString(R.string.tip_load_image));
        imageLoader.load(path, value -> {
            onImageLoaded(progress, value);
        });
    }

    /**
     * While cropping, this button applies the crop instead. Otherwise it overwrites the file the
     * frame was opened from. The view argument is never read.
     */
    public void onSave(View view) {
        if (cropView.getView().getVisibility() == View.VISIBLE) {
            applyCrop();
            return;
        }
        if(image!=null && !drawing){
            saveFile(new File(imagePath));
        }
    }

    /**
     * On success the result is set before finish so the caller receives the file. The file is
     * scanned so it shows up in media listings, and modified is cleared. On failure the screen
     * stays open with the edits kept.
     */
    private void onSaveFinished(ProgressDialog progress, File file, boolean success) {
        progress.dismiss();
        if (success) {
            setResultFile(file);
            mediaScanner.scanFile(file);
            modified = false;
            Toast.makeText(getContext(), "保存图片成功", Toast.LENGTH_SHORT).show();
            finish();
        } else {
            Toast.makeText(getContext(), "保存图片出错", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The file is given twice: as a file URI in the intent data and as an absolute path under
     * EXTRA_STREAM.
     */
    private void setResultFile(File file) {
        Intent intent = new Intent();
        intent.setData(Uri.fromFile(file));
        intent.putExtra(Intent.EXTRA_STREAM, file.getAbsolutePath());
        setResult(Activity.RESULT_OK, intent);
    }

    /**
     * Quality 100 is passed to the save task, and the completion callback gets the same File so
     * the result can point to it.
     */
    private void saveFile(File file) {
        ProgressDialog progress = ProgressDialog.show(this, null, "保存图片");
        saveTask.save(image, file, 100, value -> onSaveFinished(progress, file, value));
    }

    /**
     * Asks for a file name in a dialog and saves into the source file's directory, or into the
     * external storage root when no path was given. The field is prefilled with the current file
     * name.
     */
    public void onSaveAs(View view) {

        EditText etName = new EditText(this);
        etName.setFocusable(true);
        etName.setHint("请输入文件名");

        FrameLayout layout = new FrameLayout(this);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);

        // Layout margins are plain pixels, not dp.
        params.leftMargin = 10;
        params.rightMargin = 10;
        params.topMargin = 10;
        params.bottomMargin = 10;
        params.gravity = Gravity.CENTER;

        layout.addView(etName, params);

        // dir is captured by the OK handler, so the folder is fixed when the dialog opens and only
        // the name can change.
        String dir;
        if (imagePath != null) {
            File file = new File(imagePath);
            etName.setText(file.getName());
            dir = file.getParent();
        } else {
            dir = Environment.getExternalStorageDirectory().getAbsolutePath();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.menu_save_as);
        builder.setView(layout);
        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
            onSaveAsConfirmed(dir, etName, dialog, which);
        });
        builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> {
            dialog.dismiss();
        });
        builder.show();
    }

    /**
     * The typed text is used as the file name as it is, inside dir.
     */
    private void onSaveAsConfirmed(String dir, EditText etName, DialogInterface dialog, int which) {
        dialog.dismiss();
        saveFile(new File(dir, etName.getText().toString()));
    }

    /**
     * While cropping, this button is relabelled cancel and leaves crop mode without changing the
     * frame.
     */
    public void onPreview(View view) {
        if (cropView.getView().getVisibility() == View.VISIBLE) {
            exitCropMode();
            return;
        }
        if (image != null && image.getData() != null) {
            // The preview screen gets the current in-memory frame, edits included, along with the
            // rotations received at start; start returns false when it cannot write its temporary
            // file.
            if (!PreViewCameraActivity.start(this, image.getData(), rotation, preRotation)) {
                Toast.makeText(this, getString(R.string.tip_preview_failed), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * While cropping, this button is relabelled and applies the crop. Otherwise it opens the ratio
     * menu anchored to the crop button.
     */
    public void onCrop(View view) {
        if (cropView.getView().getVisibility() == View.VISIBLE) {
            applyCrop();
            return;
        }

        PopupMenu popupMenu = new PopupMenu(this, btnCrop, Gravity.BOTTOM);
        MenuInflater menuInflater = popupMenu.getMenuInflater();
        menuInflater.inflate(R.menu.menu_image_edit, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(item -> {
            return onCropMenuItemClick(item);
        });
        popupMenu.show();
    }

    /**
     * Returning false for an unknown item leaves the click unhandled, so crop mode is not entered.
     */
    private boolean onCropMenuItemClick(MenuItem item) {
        int mode = 0;
        if (item.getItemId() == R.id.action_crop_3_4) {
            mode = MODE_CROP_3_4;
        } else if (item.getItemId() == R.id.action_crop_9_16) {
            mode = MODE_CROP_9_16;
        } else if (item.getItemId() == R.id.action_crop_10_16) {
            mode = MODE_CROP_10_16;
        } else {
            return false;
        }
        applyCropMode(mode);
        return true;
    }

    /**
     * Enters crop mode: hides the edit buttons, shows the overlay and relabels crop and preview to
     * apply and cancel. exitCropMode undoes each of these steps.
     */
    private void applyCropMode(int mode) {
        buttonLayout.setVisibility(View.GONE);
        cropView.getView().setVisibility(View.VISIBLE);
        // The overlay is sized to the holder's fixed drawing area, which is the space that
        // applyCrop scales back to image pixels.
        cropView.setContainerSize(itemHolder.getFixedWidth(), itemHolder.getFixedHeight());
        switch (mode) {
            case MODE_CROP_3_4: {
                // The three ratios are 300:400 = 3:4, 720:1280 = 9:16 and 500:800 = 10:16.
                cropView.setAspectRatio(300, 400);
            }
            break;
            case MODE_CROP_9_16: {
                cropView.setAspectRatio(720, 1280);
            }
            break;
            case MODE_CROP_10_16: {
                cropView.setAspectRatio(500, 800);
            }
            break;
            default:
                break;
        }
        btnCrop.setText(R.string.menu_op);
        btnPreview.setText(R.string.menu_cancel);
        btnSaveAs.setVisibility(View.GONE);
    }

    /**
     * Maps the overlay rectangle, given in drawn pixels, to frame pixels using one scale taken
     * from the widths, and replaces the frame with the cropped copy. Crop mode stays open if the
     * crop fails.
     */
    private void applyCrop() {
        Rect clip = cropView.getCropRect();
        YuvI420 data = image == null ? null : image.getData();
        if (data != null) {
            // The same width ratio is applied to both axes, so this assumes the frame is drawn
            // with its aspect ratio kept.
            int drawnWidth = itemHolder.getFixedWidth();
            // map the on-screen crop rectangle to image pixels
            float scale = (float) (data.getWidth()) / drawnWidth;

            // Example: a frame 1080 wide drawn 540 wide gives scale 2.0, so clip.left 100 becomes
            // 200 before SizeAligner.align.
            int left = SizeAligner.align(Math.round(clip.left * scale));
            int top = SizeAligner.align(Math.round(clip.top * scale));
            int width = SizeAligner.align(Math.round(clip.width() * scale));
            int height = SizeAligner.align(Math.round(clip.height() * scale));

            // A null result means the crop was refused; image and modified then stay unchanged.
            YuvI420 result = data.crop(left, top, width, height);
            if(result!=null){
                modified = true;
                image.setData(result);
                exitCropMode();
                redrawImage();
            }else{
                Toast.makeText(this, getString(R.string.tip_crop_failed), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Restores the normal button labels and hides the overlay; the frame is left as it is.
     */
    private void exitCropMode() {
        btnCrop.setText(R.string.menu_crop);
        btnPreview.setText(R.string.menu_preview);
        buttonLayout.setVisibility(View.VISIBLE);
        cropView.getView().setVisibility(View.GONE);
        btnSaveAs.setVisibility(View.VISIBLE);
    }

    /**
     * Target of the overlay's own crop listener, set in onCreate; it runs the same path as the
     * apply button.
     */
    private void onCropApply(View view) {
        applyCrop();
    }

    /**
     * Returns true only when the activity may close right away. Back first leaves crop mode, is
     * ignored while a draw is running, and asks before discarding unsaved changes.
     */
    public boolean onBackClick(View v) {
        if (cropView.getView().getVisibility() == View.VISIBLE) {
            exitCropMode();
            return false;
        }
        if(drawing){
            return false;
        }
        if (modified) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.title_tip);
            builder.setMessage(R.string.msg_image_changed);
            builder.setPositiveButton(R.string.btn_save_now, (dialog, which) -> {
                // onSave never reads its view, so the null that onBackPressed passes is fine. The
                // activity finishes only if the save succeeds.
                onSaveConfirmed(v, dialog, which);
            });
            builder.setNegativeButton(R.string.btn_cancel_save, (dialog, which) -> {
                // Cancel only closes the dialog; the editor stays open with its edits.
                dismissDialog(dialog, which);
            });
            builder.setNeutralButton(R.string.btn_dont_save, (dialog, which) -> {
                // Don't save: leaves without writing, so the result stays RESULT_CANCELED.
                onDiscardConfirmed(dialog, which);
            });
            builder.show();
            return false;
        }
        return true;
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private void onSaveConfirmed(View view, DialogInterface dialog, int which) {
        dialog.dismiss();
        onSave(view);
    }

    /**
     * System back and the title bar's back view, which BaseActivity routes here, both go through
     * onBackClick; the activity finishes only when that returns true.
     */
    @Override
    public void onBackPressed() {
        if (onBackClick(null)) {
            finish();
        }
    }

    private void onDiscardConfirmed(DialogInterface dialog, int which) {
        dialog.dismiss();
        finish();
    }

    /**
     * Each transform changes the frame in place, marks it modified and redraws it. The handlers
     * differ only in the argument passed to rotate.
     */
    public void onRotate90(View view) {
        if(image!=null && !drawing){
            modified = true;
            image.getData().rotate(1);
            redrawImage();
        }
    }

    public void onRotate180(View view) {
        if(image!=null && !drawing){
            modified = true;
            image.getData().rotate(2);
            redrawImage();
        }
    }

    public void onRotate270(View view) {
        if(image!=null && !drawing){
            modified = true;
            image.getData().rotate(3);
            redrawImage();
        }
    }

    public void onMirror(View view) {
        if(image!=null && !drawing){
            modified = true;
            image.getData().mirror();
            redrawImage();
        }
    }

    /**
     * Replaces the in-memory frame with a fresh load from imagePath; nothing happens when the
     * activity was started without a path.
     */
    public void onReload(View view) {
        if(imagePath==null){
            return;
        }
        loadImage(imagePath);
    }

    /**
     * setContentView must come first because every findViewById below depends on it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_edit);
        
        setTitleText(getString(R.string.activity_image_edit));
        bindBackButton();
        imageLoader = new ImageLoader(this);
        saveTask = new ImageSaveTask(this);
        btnSave = findViewById(R.id.btn_save);
        btnPreview = findViewById(R.id.btn_preview);
        btnCrop = findViewById(R.id.btn_crop);
        btnSaveAs = findViewById(R.id.btn_save_as);
        itemHolder = new SurfaceItemHolder(findViewById(R.id.item1));
        buttonLayout = findViewById(R.id.layout_button);
        // The overlay's view is put inside the holder, above the drawn frame, hidden until a crop
        // ratio is picked.
        cropView = new CropOverlay(this);

        rotation = getIntent().getIntExtra("rotation", 0);
        preRotation = getIntent().getIntExtra("pre_rotation", 0);
        imagePath = getIntent().getStringExtra(Intent.EXTRA_STREAM);
        mediaScanner = new MediaScanCompat(this);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;
        cropView.getView().setVisibility(View.GONE);
        itemHolder.addView(cropView.getView(), params);
        cropView.prepare();

        // RESULT_CANCELED is the default result; only a successful save replaces it with
        // RESULT_OK.
        setResult(Activity.RESULT_CANCELED);
        cropView.setOnCropListener(v -> {
            onCropApply(v);
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        maybeLoadImage();
    }

    /**
     * Runs the load once per activity instance, at its first onResume.
     */
    private void maybeLoadImage() {
        if(loadRequested){
            return;
        }
        loadRequested = true;
        loadImage(imagePath);
    }

    /**
     * The draw runs on the calling thread, so drawing is set only for the length of the
     * itemHolder.draw call.
     */
    private void redrawImage() {
        drawing = true;
        if (itemHolder != null && image!=null) {
            itemHolder.draw(image.getData());
        }
        drawing = false;
    }

    /**
     * The scanner and holder are closed before super.onDestroy.
     */
    @Override
    protected void onDestroy() {
        mediaScanner.close();
        itemHolder.release();
        super.onDestroy();
    }
    
    /**
     * Only a gain of focus is passed on to the holder.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if(hasFocus && itemHolder!=null){
            itemHolder.onWindowFocusChanged(hasFocus);
        }
    }
}
