/*
 * Drives the image edit screen and the camera preview screen under Robolectric with native
 * graphics, using a provider that returns frames unchanged and records each call it gets. The edit
 * tests write a four-colour JPEG to a temp file and build the editor from the intent that
 * ImageEditActivity.start produces. They wait for the background load by polling the progress
 * dialog, then act through the activity's click handlers and popup menu. The saved file is decoded
 * and checked by size and by corner colours, with a tolerance for JPEG loss. tearDown clears the
 * global provider after every test.
 */
package com.obvonix.image.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.obvonix.image.editor.activities.ImageEditActivity;
import com.obvonix.image.editor.activities.PreViewCameraActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import net.kk.yuv.YuvI420;
import net.kk.yuv.util.YuvUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** The edit screen and the camera preview screen, driven as a caller of the library drives them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageEditorTest {
    /** Passes frames through unchanged and saves with YuvUtil, noting which source EXIF was read. */
    private static class PassThroughProvider implements IImageProvider {
        /**
         * Calls in the order the screens make them; the ratio and direction arguments are joined
         * with "x", so the camera test's first entry reads "preview 1440x1080".
         */
        final List<String> calls = new ArrayList<>();

        @Override
        public YuvI420 getPreviewData(YuvI420 srcData, int camId, int ratioId, int screenDir, boolean displayOn) {
            calls.add("preview " + ratioId + "x" + screenDir);
            // Returning the input unchanged keeps every shown or saved frame at the source size,
            // 160x120 in the camera test.
            return srcData;
        }

        @Override
        public YuvI420 getTakeImageData(YuvI420 srcData, int camId, int ratioId, int screenDir, boolean flashStatus) {
            calls.add("take " + ratioId + "x" + screenDir);
            return srcData;
        }

        @Override
        public Object readExif(String jpegPath, YuvI420 croppedYuvI420) {
            calls.add("exif " + jpegPath);
            // No EXIF object is produced, so save gets null and ignores it.
            return null;
        }

        @Override
        public boolean save(String filePath, YuvI420 data, Object exif) {
            try {
                // Always writes JPEG at quality 95, whatever the path's extension; an IOException
                // becomes false instead of escaping.
                YuvUtil.save(data, new File(filePath), 95);
                return true;
            } catch (java.io.IOException e) {
                return false;
            }
        }
    }

    private final PassThroughProvider provider = new PassThroughProvider();

    @After
    public void tearDown() {
        // Clears the provider so the next test starts with none unless it calls init itself.
        ImageEditor.init(null);
    }

    /** A 160x120 picture: red, green on top, blue, white below. */
    private static Bitmap quadrants() {
        // Quadrants split at x = 80 and y = 60, so each colour fills a 80x60 block.
        Bitmap bitmap = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 120; y++) {
            for (int x = 0; x < 160; x++) {
                bitmap.setPixel(x, y, y < 60 ? (x < 80 ? Color.RED : Color.GREEN) : (x < 80 ? Color.BLUE : Color.WHITE));
            }
        }
        return bitmap;
    }

    private static File jpeg() throws Exception {
        // The bitmap is compressed at quality 100 so the decoded colours stay close to the pure
        // quadrant colours.
        File file = File.createTempFile("edit_", ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            quadrants().compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        return file;
    }

    /** Runs the main looper until the progress dialog of a load or save is gone. */
    private static void waitForWork() throws InterruptedException {
        // At most 500 rounds: each advances the simulated main-looper clock by 20 ms, which runs
        // results posted from the worker thread. The real 10 ms sleep gives that thread actual
        // time to finish.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog == null || !dialog.isShowing()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("work did not finish");
    }

    private static Intent editIntent(String path) {
        // A throwaway caller; start records the intent instead of launching, and the test builds
        // the editor from it.
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        ImageEditActivity.start(caller, 7, path, 90, 0);
        return shadowOf(caller).getNextStartedActivityForResult().intent;
    }

    private static void assertColor(int expected, int actual) {
        // Checks the blue, green and red bytes (shifts 0, 8, 16); alpha is ignored. Each must
        // differ by less than 48, so ff0000 against f80a05 passes with differences 7, 10 and 5.
        for (int shift = 0; shift <= 16; shift += 8) {
            int diff = ((expected >> shift) & 0xff) - ((actual >> shift) & 0xff);
            assertTrue(Integer.toHexString(actual) + " is not " + Integer.toHexString(expected), Math.abs(diff) < 48);
        }
    }

    @Test
    public void rotateMirrorCropAndSaveWriteTheEditedImage() throws Exception {
        ImageEditor.init(provider);
        File file = jpeg();
        ImageEditActivity activity = Robolectric.buildActivity(ImageEditActivity.class, editIntent(file.getPath())).setup().get();
        waitForWork();

        // The handlers accept a null view, as the test passes none.
        activity.onRotate90(null);
        activity.onMirror(null);
        // Lets 100 ms of main-looper work run before the crop popup is opened.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        activity.onCrop(activity.findViewById(R.id.btn_crop));
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.action_crop_9_16, 0);
        // While a crop is being chosen the button bar is hidden; the second onCrop(null) ends crop
        // mode and brings it back.
        assertEquals(View.GONE, activity.findViewById(R.id.layout_button).getVisibility());
        activity.onCrop(null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_button).getVisibility());
        activity.onSave(null);
        waitForWork();

        // After the save, the editor finishes with RESULT_OK. It reports the file both as a file
        // Uri and as an absolute path, and it reads EXIF from the input path.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(Uri.fromFile(file), result.getData());
        assertEquals(file.getAbsolutePath(), result.getStringExtra(Intent.EXTRA_STREAM));
        assertTrue(provider.calls.contains("exif " + file.getPath()));
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(file.getAbsolutePath()));

        // turned to 120x160, mirrored, then the middle 9:16 strip kept
        Bitmap saved;
        try (FileInputStream in = new FileInputStream(file)) {
            saved = BitmapFactory.decodeStream(in);
        }
        int w = saved.getWidth();
        int h = saved.getHeight();
        // Rotation turns 160x120 into 120x160, so the height stays 160 and a 9:16 strip is 160 * 9
        // / 16 = 90 wide. The width may shift by up to 2 and must be even.
        assertEquals(160, h);
        assertTrue(Math.abs(w - 90) <= 2 && w % 2 == 0);
        // Clockwise, blue moves to top left, red to top right, white to bottom left and green to
        // bottom right. The mirror swaps left and right, and a 90-wide middle strip of 120 keeps
        // every corner colour 8 px in.
        assertColor(Color.RED, saved.getPixel(8, 8));
        assertColor(Color.BLUE, saved.getPixel(w - 8, 8));
        assertColor(Color.GREEN, saved.getPixel(8, h - 8));
        assertColor(Color.WHITE, saved.getPixel(w - 8, h - 8));
    }

    @Test
    public void backAfterACropOffersToSave() throws Exception {
        ImageEditor.init(provider);
        ImageEditActivity activity = Robolectric.buildActivity(ImageEditActivity.class, editIntent(jpeg().getPath())).setup().get();
        waitForWork();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        activity.onCrop(activity.findViewById(R.id.btn_crop));
        // A 3:4 crop is applied, leaving an unsaved change for the back press to see.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.action_crop_3_4, 0);
        activity.onCrop(null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_button).getVisibility());

        // Back does not finish here; a dialog is shown instead.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aMissingFileShowsTheErrorAndBackStillCloses() throws Exception {
        // No provider is set, and the path cannot exist, so loading fails.
        ImageEditActivity activity = Robolectric.buildActivity(ImageEditActivity.class,
                editIntent(new File("/nonexistent/none.jpg").getPath())).setup().get();
        waitForWork();

        // The failed load reports itself only through this toast; back still finishes with
        // RESULT_CANCELED.
        assertEquals(activity.getString(R.string.load_image_error), ShadowToast.getTextOfLatestToast());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void cameraPreviewShowsTheProviderOutputsTurnedOnce() throws Exception {
        ImageEditor.init(provider);
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        // start returns true once it has launched the preview with the quadrant picture as YUV.
        assertTrue(PreViewCameraActivity.start(caller, YuvUtil.fromBitmap(quadrants()), 90, 0));
        Intent intent = shadowOf(caller).getNextStartedActivity();
        PreViewCameraActivity activity = Robolectric.buildActivity(PreViewCameraActivity.class, intent).setup().get();
        waitForWork();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        // Six calls, one per item: preview front and back at 1440x1080, then take-image front and
        // back at 1980x1080 and at 4000x3000.
        assertEquals(6, provider.calls.size());
        assertEquals("preview 1440x1080", provider.calls.get(0));
        int[] items = {R.id.item1, R.id.item2, R.id.item3, R.id.item4, R.id.item5, R.id.item6};
        String[] texts = {activity.getString(R.string.desc_preview_front, 1440, 1080),
                activity.getString(R.string.desc_preview_back, 1440, 1080),
                activity.getString(R.string.desc_takeimage_front, 1980, 1080),
                activity.getString(R.string.desc_takeimage_back, 1980, 1080),
                activity.getString(R.string.desc_takeimage_front, 4000, 3000),
                activity.getString(R.string.desc_takeimage_back, 4000, 3000)};
        for (int i = 0; i < items.length; i++) {
            View item = activity.findViewById(items[i]);
            assertEquals(texts[i], ((TextView) item.findViewById(R.id.tv_desc)).getText().toString());
            // each 160x120 output is drawn a quarter turn on: upright
            View frame = item.findViewById(R.id.fixed_layout);
            // Integer maths keeps the check exact for widths divisible by 3; a 300 px wide frame
            // must be 400 px high.
            assertEquals(frame.getWidth() * 4 / 3, frame.getHeight());
        }
    }
}
