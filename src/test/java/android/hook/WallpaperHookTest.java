/*
 * Exercises the sandbox wallpaper path at three levels: the per-user wallpaper manager API, the
 * lookup of a wallpaper by name in the data set, and the hooked IWallpaperManager proxy. Each test
 * writes a small PNG into the file descriptor that a set call returns, then reads back dimensions,
 * ids, names or colors. The write must be closed before the matching read. The @Before step starts
 * the engine under a guest process name first.
 */
package android.hook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.IWallpaperManager;
import android.app.WallpaperColors;
import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Display;

import com.jalsatix.demo.DemoConfig;
import com.jalsatix.virtual.core.SandboxEngine;
import com.jalsatix.virtual.core.api.VWallpaperManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
public class WallpaperHookTest {
    /**
     * All of these tests use only the system wallpaper slot.
     */
    private static final int SYSTEM = WallpaperManager.FLAG_SYSTEM;

    @Before
    public void startGuestProcess() {
        Application app = RuntimeEnvironment.getApplication();
        // A name ending in :pN is the form SandboxEngineTest shows is treated as an app process.
        ShadowApplication.setProcessName("com.jalsatix.demo:p0");
        SandboxEngine.get().startup(app, new DemoConfig(app));
    }

    @Test
    public void wallpaperIsSetAndReadPerUserThroughTheSandboxService() throws Exception {
        VWallpaperManager manager = VWallpaperManager.get();
        Bundle out = new Bundle();
        Bitmap image = Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.RED);
        // Try-with-resources closes the stream before the read below, so the whole PNG is written
        // before the same user's wallpaper is opened.
        try (OutputStream os = new FileOutputStream(
                manager.setWallpaper("beach", "com.guest", null, false, out, SYSTEM, null, 3).getFileDescriptor())) {
            image.compress(Bitmap.CompressFormat.PNG, 100, os);
        }

        try (InputStream in = new FileInputStream(
                manager.getWallpaper("com.guest", null, SYSTEM, new Bundle(), 3).getFileDescriptor())) {
            assertEquals(8, BitmapFactory.decodeStream(in).getWidth());
        }
        // The id that setWallpaper puts in the bundle must equal the id the manager reports for
        // user 3 and the system slot.
        assertEquals(out.getInt(WallpaperManager.EXTRA_NEW_WALLPAPER_ID), manager.getWallpaperIdForUser(SYSTEM, 3));
        assertEquals("beach", manager.getName(3));
        // User 4 never set a wallpaper, so the read for user 4 gives null rather than user 3's
        // image.
        assertNull(manager.getWallpaper("com.guest", null, SYSTEM, new Bundle(), 4));
    }

    @Test
    public void namedWallpaperIsFoundPastAnEmptyEntry() {
        WallpaperDataSet set = new WallpaperDataSet();
        // A null entry sits at key 0 before the named one, so the name search must pass over empty
        // entries.
        set.putWallpaper(0, null);
        WallpaperData data = new WallpaperData(3);
        data.setName("beach");
        set.putWallpaper(3, data);
        assertTrue(set.hasWallpaperNamed("beach"));
    }

    @Test
    public void hookAnswersFromTheSandboxWallpaper() throws Exception {
        WallpaperManagerHook hook = new WallpaperManagerHook();
        // Handlers are registered before getProxyInterface is taken and called, which is the order
        // this test depends on.
        hook.initMethods();
        IWallpaperManager wallpaper = (IWallpaperManager) hook.getProxyInterface();
        // Hints set through the proxy are read back from the sandbox's own state for the default
        // display.
        wallpaper.setDimensionHints(1080, 1920, "com.guest", Display.DEFAULT_DISPLAY);
        assertEquals(1080, wallpaper.getWidthHint(Display.DEFAULT_DISPLAY));
        assertEquals(1920, wallpaper.getHeightHint(Display.DEFAULT_DISPLAY));

        Bitmap image = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.BLUE);
        try (OutputStream os = new FileOutputStream(
                wallpaper.setWallpaper("sea", "com.guest", null, null, false, new Bundle(), SYSTEM, null, 0).getFileDescriptor())) {
            image.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        // The colors come from the stored image, so a solid blue 4x4 bitmap gives blue as its
        // primary color.
        WallpaperColors colors = wallpaper.getWallpaperColors(SYSTEM, 0, Display.DEFAULT_DISPLAY);
        assertEquals(Color.BLUE, colors.getPrimaryColor().toArgb());
    }
}
