/*
 * Runs the storage manager under the :x process name and checks two behaviours. First, path
 * redirection between a guest's external app-data path and its sandbox folder, in both directions.
 * Second, moving one package's internal data, external data and obb folders for a user into that
 * user's own directory.
 */
package com.jalsatix.virtual.core.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.hook.LibraryPaths;

import com.jalsatix.demo.DemoConfig;
import com.jalsatix.virtual.core.SandboxEngine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class VStorageManagerTest {
    private final VStorageManager storage = VStorageManager.get();

    @Before
    public void startServerProcess() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication.setProcessName("com.jalsatix.demo:x");
        SandboxEngine.get().startup(app, new DemoConfig(app));
    }

    @Test
    public void guestPathIsRedirectedBothWays() {
        String sandboxed = VStorageManager.getExternalStorageAppDataDir(0, "com.guest").getPath();
        storage.redirect("/sdcard/Android/data/com.guest", sandboxed, true);
        // A path under the registered prefix keeps its tail, files/a.txt, appended to the sandbox
        // folder, and getOriginalPath maps it back.
        assertEquals(sandboxed + "/files/a.txt", storage.getRedirectedPath("/sdcard/Android/data/com.guest/files/a.txt"));
        assertEquals("/sdcard/Android/data/com.guest/files/a.txt", storage.getOriginalPath(sandboxed + "/files/a.txt"));
        // A path outside any redirected prefix comes back unchanged.
        assertEquals("/sdcard/DCIM/b.jpg", storage.getRedirectedPath("/sdcard/DCIM/b.jpg"));
    }

    @Test
    public void userDataMovesIntoTheUsersFolders() {
        File internal = new File(LibraryPaths.getInternalDataDir(2), "com.guest");
        File obb = new File(LibraryPaths.getExternalDataDir(2), "external_obb/com.guest");
        File data = new File(LibraryPaths.getExternalDataDir(2), "external_data/com.guest");
        assertTrue(internal.mkdirs() && obb.mkdirs() && data.mkdirs());
        // Each source folder gets a subfolder, so the test can see that contents were carried
        // over, not just the top folders.
        assertTrue(new File(obb, "main.obb").mkdir() && new File(data, "files").mkdir() && new File(internal, "shared_prefs").mkdir());

        storage.copyDataAsUser(2, "com.guest");
        File user = LibraryPaths.getUserDir(2);
        // Internal data ends up under data in the user dir, while external_data and external_obb
        // keep their names there.
        assertTrue(new File(user, "data/com.guest/shared_prefs").isDirectory());
        assertTrue(new File(user, "external_data/com.guest/files").isDirectory());
        assertTrue(new File(user, "external_obb/com.guest/main.obb").isDirectory());
        // The old external data root no longer exists afterwards, so the data is moved rather than
        // duplicated.
        assertFalse(LibraryPaths.getExternalDataDir(2).exists());
    }
}
