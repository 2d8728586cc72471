/*
 * Drives the app-move screen through its background copy steps, awaiting each result by polling
 * the main looper and the latest toast. The first test grants storage permission and walks the
 * whole flow: listing, copying device info, copying one app, copying all apps, then the restart
 * dialog. The second test starts without permission. It checks the error toast, and that the list
 * appears once a granted permission result is delivered.
 */
package com.jalsatix.demo.ui.move;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import androidx.appcompat.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hook.GuestApps;
import android.hook.LibraryPaths;
import android.hook.PackageRegistry;
import android.hook.SandboxServerProvider;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalsatix.demo.R;
import com.jalsatix.demo.utils.AppSettings;
import com.jalsatix.virtual.core.api.VPackageManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/**
 * The app-move screen against an older install, com.jalsatix.old: a host package with its own
 * data folder, whose server provider this app's own server provider stands in for.
 */
@RunWith(RobolectricTestRunner.class)
public class AppMoveActivityTest {
    private static final String OLD = "com.jalsatix.old";
    private static final String GUEST = "com.example.guest";
    private final Application app = RuntimeEnvironment.getApplication();
    private File oldRoot;

    @Before
    public void olderInstall() throws Exception {
        // The names are copied into a new list first, so removing packages does not change the
        // collection being iterated.
        for (String name : new ArrayList<>(PackageRegistry.getPackageNames())) {
            PackageRegistry.removePackage(name);
        }
        // The settings singleton takes this test's application.
        ReflectionHelpers.setStaticField(AppSettings.class, "sInstance", null);
        Robolectric.setupContentProvider(SandboxServerProvider.class, OLD + ".virtual.service_mgr");
        PackageInfo old = new PackageInfo();
        old.packageName = OLD;
        old.applicationInfo = new ApplicationInfo();
        old.applicationInfo.packageName = OLD;
        old.applicationInfo.dataDir = Files.createTempDirectory("old").toString();
        shadowOf(app.getPackageManager()).installPackage(old);
        // The older install's sandbox tree sits under virtual in its data dir; the tests plant the
        // files to be copied there.
        oldRoot = new File(old.applicationInfo.dataDir, "virtual");
        // The guest APK carries version name 1.5, the label Guest and an x86_64 native library,
        // which the copy steps later relink.
        GuestApps.install(GuestApps.apk(GUEST, "android:versionName=\"1.5\"", "<application android:label=\"Guest\"/>", "k", "lib/x86_64/libguest.so", "native code"));
        GuestApps.startProcess(app.getPackageName());
    }

    /**
     * Polls up to 500 times at 10 ms each, idling the main looper every round so posted UI work
     * runs. On timeout the failure message is the latest toast text, which shows what the screen
     * reported.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(String.valueOf(ShadowToast.getTextOfLatestToast()), condition.getAsBoolean());
    }

    private AppMoveActivity open() {
        AppMoveActivity.start(app, OLD);
        // start only queues an intent, so the test takes that intent from the shadow and builds
        // the activity from it.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(OLD, intent.getStringExtra("android.intent.extra.package_name"));
        return Robolectric.buildActivity(AppMoveActivity.class, intent).setup().get();
    }

    /**
     * Creates the parent folders first, so a file can be planted at any depth.
     */
    private static File write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
        return file;
    }

    private static boolean toasted(String prefix) {
        CharSequence text = ShadowToast.getTextOfLatestToast();
        return text != null && text.toString().startsWith(prefix);
    }

    @Test
    public void listsTheOlderInstallsAppsAndCopiesTheirData() throws Exception {
        write(new File(oldRoot, "data/system/location.ini"), "fake location");
        write(new File(oldRoot, "data/user/0/data/" + GUEST + "/files/a"), "a");
        // In the old tree the guest's lib entry is a symbolic link. After copy-all it must point
        // at the native library dir of the new install.
        Files.createSymbolicLink(new File(oldRoot, "data/user/0/data/" + GUEST + "/lib").toPath(), Files.createDirectories(new File(oldRoot, "lib64").toPath()));
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppMoveActivity activity = open();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        // Measuring and laying out the list creates its child views, so the first row's label can
        // be read.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        assertEquals("Guest", ((TextView) list.getChildAt(0).findViewById(R.id.item_app_name)).getText().toString());

        View copyDeviceInfo = activity.findViewById(R.id.btn_copy_device_info);
        copyDeviceInfo.performClick();
        waitFor(() -> toasted("同步成功"));
        // The copied location.ini lands beside the package list file, and the button stays
        // disabled after the copy succeeds.
        assertEquals("fake location", Files.readString(new File(LibraryPaths.getPackageListFile().getParentFile(), "location.ini").toPath()));
        assertFalse(copyDeviceInfo.isEnabled());

        File dataDir = LibraryPaths.getAppDataDir(0, GUEST);
        list.getChildAt(0).findViewById(R.id.tv_move).performClick();
        waitFor(() -> toasted("复制完成"));
        assertEquals("a", Files.readString(new File(dataDir, "files/a").toPath()));

        // The install dir is recorded before copy-all, so the test can show that copy-all
        // reinstalls the guest into a different directory.
        String installedDir = VPackageManager.get().getInstalledAppInfo(GUEST, 0).installedDir;
        // A file added after the single-app copy can only arrive through the copy-all step.
        write(new File(oldRoot, "data/user/0/data/" + GUEST + "/files/b"), "b");
        activity.findViewById(R.id.btn_copy_all_apps).performClick();
        waitFor(() -> toasted("同步应用成功"));
        assertEquals("b", Files.readString(new File(dataDir, "files/b").toPath()));
        assertNotEquals(installedDir, VPackageManager.get().getInstalledAppInfo(GUEST, 0).installedDir);
        assertEquals(VPackageManager.get().getApplicationInfo(GUEST, 0, 0).nativeLibraryDir, Files.readSymbolicLink(new File(dataDir, "lib").toPath()).toString());
        // Copy-all also sets merge_data in the app_settings preferences.
        assertTrue(app.getSharedPreferences("app_settings", 0).getBoolean("merge_data", false));

        // Leaving the screen after the copies shows a restart dialog, and confirming it kills the
        // current process.
        activity.onBackPressed();
        AlertDialog restart = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(restart.isShowing());
        restart.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void withoutPermissionNoListAndACopyErrorToasts() throws Exception {
        AppMoveActivity activity = open();
        // Opening without storage permission shows no dialog.
        assertNull(ShadowDialog.getLatestDialog());
        activity.findViewById(R.id.btn_copy_device_info).performClick();
        // The copy cannot read the old tree, so the toast carries the error text, and the button
        // stays enabled for another try.
        waitFor(() -> toasted("同步出错，请联系客服：cannot read"));
        assertTrue(activity.findViewById(R.id.btn_copy_device_info).isEnabled());

        // Delivering a granted result for the storage permission is what starts the app list
        // loading.
        activity.onRequestPermissionsResult(0, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        waitFor(() -> list.getAdapter().getItemCount() == 1);
    }
}
