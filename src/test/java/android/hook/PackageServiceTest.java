/*
 * Exercises the sandbox's package service end to end on APKs built and signed for the run.
 * Installing writes the base APK, a package.ini in the install folder and the package list.
 * restartServer empties the in-memory registry and reloads from disk, so each check made after it
 * shows the state was persisted. The tests cover uid stability, component state, uninstall,
 * session updates that must keep the signer, refusal of bad or unsigned APKs, the guest-facing
 * package and launcher hooks, and recovery from a corrupt package list. They also check that
 * native library scans close the APK, and that the unhooked package manager throws for a missing
 * package.
 */
package android.hook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ILauncherApps;
import android.content.pm.IPackageInstallerSession;
import android.content.pm.IPackageManager;
import android.content.pm.LauncherActivityInfoInternal;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.ParcelFileDescriptor;
import android.os.UserHandle;

import com.jalsatix.virtual.core.SandboxEngine;
import com.jalsatix.virtual.core.api.VPackageInstaller;
import com.jalsatix.virtual.core.api.VPackageManager;
import com.jalsatix.virtual.models.InstalledAppInfo;
import com.jalsatix.virtual.models.SessionParams;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Install, query, reload and uninstall of APKs that aapt builds and jarsigner signs for the run. */
@RunWith(RobolectricTestRunner.class)
public class PackageServiceTest {
    private final VPackageManager pm = VPackageManager.get();

    @Before
    public void startServer() throws Exception {
        // A host process is started first, then the registry is cleared, so each test starts from
        // what is on disk.
        GuestApps.startProcess("com.jalsatix.demo:x");
        restartServer();
    }

    /** The server's state goes, and it loads again from its files. */
    private static void restartServer() {
        // Iterates over a copy of the names because removePackage changes the collection being
        // read.
        for (String name : new ArrayList<>(PackageRegistry.getPackageNames())) {
            PackageRegistry.removePackage(name);
        }
        // The reload happens here; without it the registry would stay empty after the loop.
        PackageService.get().systemReady();
    }

    /** An APK of the package, signed with the key of that name (null: unsigned). */
    private static File apk(String packageName, int versionCode, String key) throws Exception {
        // The manifest declares a launcher activity .Main and a provider with authority
        // packageName + ".prov", which the queries below resolve. A null key yields an unsigned
        // APK, used for the refusal case.
        return GuestApps.apk(packageName, "android:versionCode=\"" + versionCode + "\"", "<application>"
                + "<activity android:name=\".Main\"><intent-filter><action android:name=\"android.intent.action.MAIN\"/>"
                + "<category android:name=\"android.intent.category.LAUNCHER\"/></intent-filter></activity>"
                + "<provider android:name=\".Prov\" android:authorities=\"" + packageName + ".prov\"/></application>", key);
    }

    @Test
    public void installQueryReloadUninstall() throws Exception {
        assertEquals(PackageManager.INSTALL_SUCCEEDED, pm.installPackage(apk("com.example.guest", 1, "a").getPath(), 0));
        InstalledAppInfo info = pm.getInstalledAppInfo("com.example.guest", 0);
        // The recorded install folder is the directory holding the base APK for user 0.
        assertEquals(info.installedDir, AppInstallDirs.getInstance().getBaseApkFile("com.example.guest", 0).getParent());
        assertTrue(AppInstallDirs.getInstance().getBaseApkFile("com.example.guest", 0).isFile());
        assertTrue(new File(info.installedDir, "package.ini").isFile());
        assertTrue(LibraryPaths.getPackageListFile().isFile());
        int uid = pm.getPackageUid("com.example.guest", 0);
        assertTrue(uid >= 0);

        restartServer();
        // The uid is read back from disk after the restart rather than assigned again.
        assertEquals(uid, pm.getPackageUid("com.example.guest", 0));
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.guest");
        assertEquals("com.example.guest.Main", pm.resolveIntent(launcher, null, 0, 0).activityInfo.name);
        // The provider's application info carries the same sandbox uid as the package.
        assertEquals(uid, pm.resolveContentProvider("com.example.guest.prov", 0, 0).applicationInfo.uid);
        assertEquals(1, pm.getPackageInfo("com.example.guest", 0, 0).versionCode);
        assertEquals(1, pm.getPackageInfo("com.example.guest", PackageManager.GET_PROVIDERS, 0).providers.length);

        // The disabled state is set for user 0 with no flags.
        pm.setComponentEnabledSetting(new ComponentName("com.example.guest", "com.example.guest.Main"), 0,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        restartServer();
        // The disabled launcher activity survived the restart, so the launcher intent now resolves
        // to nothing.
        assertNull(pm.resolveIntent(launcher, null, 0, 0));

        assertTrue(pm.uninstallPackage("com.example.guest"));
        assertFalse(pm.isAppInstalled("com.example.guest"));
        // Uninstall deletes the install folder, and the next restart shows the removal was
        // persisted as well.
        assertFalse(new File(info.installedDir).exists());
        restartServer();
        assertFalse(pm.isAppInstalled("com.example.guest"));
    }

    /** An update (through an installer session) keeps the app id and must carry the installed signer; a bad APK is refused. */
    @Test
    public void updatesAndRefusals() throws Exception {
        assertEquals(PackageManager.INSTALL_SUCCEEDED, pm.installPackage(apk("com.example.one", 1, "a").getPath(), 0));
        assertEquals(PackageManager.INSTALL_SUCCEEDED, pm.installPackage(apk("com.example.two", 1, "a").getPath(), 0));
        int uid = pm.getPackageUid("com.example.one", 0);
        // Two packages signed with the same key still get different uids.
        assertNotEquals(uid, pm.getPackageUid("com.example.two", 0));

        // Version 2 signed with key "b" is refused, because the installed version is signed with
        // "a".
        assertEquals(PackageManager.INSTALL_FAILED_UPDATE_INCOMPATIBLE, pm.installPackage(apk("com.example.one", 2, "b").getPath(), 0));
        // The update comes through an installer session: its APK is written, and commit installs it.
        VPackageInstaller installer = pm.getPackageInstaller();
        int sessionId = installer.createSession(new SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL), "installer", 0, 0);
        IPackageInstallerSession session = installer.openSession(sessionId);
        // Offset 0 and length -1. The stream closes the descriptor when the try block ends, before
        // the next write.
        try (OutputStream out = new ParcelFileDescriptor.AutoCloseOutputStream(session.openWrite("base", 0, -1))) {
            Files.copy(apk("com.example.one", 2, "a").toPath(), out);
        }
        // A second entry, "two", holds the whole APK of another package. After commit that package
        // is at version 2 too, so each written APK is installed as its own package.
        session.write("two", 0, -1, ParcelFileDescriptor.open(apk("com.example.two", 2, "a"), ParcelFileDescriptor.MODE_READ_ONLY));
        session.commit(null, false);
        // A committed session no longer exists, so its info is null.
        assertNull(installer.getSessionInfo(sessionId));
        assertEquals(2, pm.getPackageInfo("com.example.one", 0, 0).versionCode);
        // The update keeps the uid that version 1 was given.
        assertEquals(uid, pm.getPackageUid("com.example.one", 0));
        assertEquals(2, pm.getPackageInfo("com.example.two", 0, 0).versionCode);

        File notApk = File.createTempFile("bad", ".apk");
        Files.writeString(notApk.toPath(), "not a package");
        // A text file and an unsigned APK are both refused as invalid.
        assertEquals(PackageManager.INSTALL_FAILED_INVALID_APK, pm.installPackage(notApk.getPath(), 0));
        assertEquals(PackageManager.INSTALL_FAILED_INVALID_APK, pm.installPackage(apk("com.example.three", 1, null).getPath(), 0));
    }

    /** A guest's package and launcher calls for an installed app are answered from the sandbox. */
    @Test
    public void packageAndLauncherHooksAnswerGuestsForInstalledApps() throws Exception {
        assertEquals(PackageManager.INSTALL_SUCCEEDED, pm.installPackage(apk("com.example.guest", 3, "a").getPath(), 0));
        // initMethods must run before getProxyInterface, so the proxy has the hooked methods to
        // answer with.
        PackageManagerHook hook = new PackageManagerHook();
        hook.initMethods();
        IPackageManager guestView = (IPackageManager) hook.getProxyInterface();
        PackageInfo info = guestView.getPackageInfo("com.example.guest", 0L, 0);
        assertEquals(3, info.versionCode);
        assertEquals(pm.getPackageUid("com.example.guest", 0), info.applicationInfo.uid);

        LauncherAppsHook launcherHook = new LauncherAppsHook();
        launcherHook.initMethods();
        ILauncherApps launcher = (ILauncherApps) launcherHook.getProxyInterface();
        // Asks as the host package for user 0 and gets the guest's launcher activity back.
        List<LauncherActivityInfoInternal> activities = ParcelListHelper.getListFrom(
                launcher.getLauncherActivities("com.jalsatix.demo", null, UserHandle.of(0)));
        assertEquals("com.example.guest.Main", activities.get(0).getActivityInfo().name);
        launcher.showAppDetailsAsUser(null, "com.jalsatix.demo", null, new ComponentName("com.example.guest", "com.example.guest.Main"), null, null, UserHandle.of(0));
        // Showing app details starts an activity whose data is the guest package's "package:" URI.
        assertEquals("package:com.example.guest", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
    }

    /** An unreadable package list is rebuilt from the package folders' package.ini. */
    @Test
    public void badSettingsFileRecoversFromPackageFolders() throws Exception {
        assertEquals(PackageManager.INSTALL_SUCCEEDED, pm.installPackage(apk("com.example.guest", 1, "a").getPath(), 0));
        int uid = pm.getPackageUid("com.example.guest", 0);
        // Overwrites the package list with content that cannot be parsed.
        Files.writeString(LibraryPaths.getPackageListFile().toPath(), "garbage");
        restartServer();
        // The uid is unchanged, so it was rebuilt from the package.ini in the install folder.
        assertEquals(uid, pm.getPackageUid("com.example.guest", 0));
        restartServer();
        // A second restart must give the same uid again, whichever file it loads from.
        assertEquals(uid, pm.getPackageUid("com.example.guest", 0));
    }

    /** Reading an APK's native libraries leaves no file open on it. */
    @Test
    public void nativeLibraryListsCloseTheApk() throws Exception {
        File apk = apk("com.example.guest", 1, null);
        NativeLibUtils.listAbis(apk.getPath());
        NativeLibUtils.mapLibsByAbi(apk.getPath());
        // On Linux each entry here links to a file this process holds open. Resolving the links
        // shows none of them is the APK.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            assertNotEquals(apk.getCanonicalPath(), fd.getCanonicalPath());
        }
    }

    /** The engine's unhooked package manager reports a package the system lacks as not found. */
    @Test
    public void unhookedPackageManagerThrowsForAMissingPackage() {
        try {
            SandboxEngine.get().getUnHookPackageManager().getApplicationInfo("com.example.missing", 0);
            // Reached only if no exception was thrown, which fails the test.
            fail();
        } catch (PackageManager.NameNotFoundException expected) {
        }
    }
}
