/*
 * Turns an APK into an installed sandbox package and back, and rebuilds the package list at start.
 * installPackage parses and signature-checks the APK, copies it and its native libraries into the
 * package folder, writes package.ini, then swaps the registry entry and saves the list file;
 * uninstallPackage removes the entry, saves, then deletes files. loadPackage registers one stored
 * entry, and onSettingsDeleted rebuilds entries from each folder's package.ini. PackageRegistry,
 * the app id allocator and the AppInstallDirs cache are the shared state, and install and
 * uninstall are synchronized on this store.
 */
package android.hook;

import android.content.pm.PackageManager;
import android.os.Parcel;

import com.jalsatix.virtual.tool.utils.SLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipFile;

/**
 * Installs and uninstalls the sandbox's packages and keeps their settings: the package list file
 * (PackageSettingsSerializer) and each package folder's package.ini. load() brings the installed
 * packages back when the server starts.
 */
class PackageSettingsStore {
    private static final String TAG = "PackageSettingsStore";
    /**
     * Gives out app ids: installPackage asks it only for a package without stored settings, and
     * loadPackage hands it each stored record with its settings.
     */
    final UidAllocator uidAllocator = new UidAllocator();
    /**
     * Built with a reference to this store, so its loading can reach back into these methods.
     */
    private final PackageSettingsSerializer serializer = new PackageSettingsSerializer(this);

    /**
     * Loads the package list file, saves it again when an entry was corrected or dropped, and
     * deletes the folders of packages that are no longer installed.
     */
    void load() {
        serializer.load();
        // upgraded is also set by onSettingsDeleted when a package was recovered, so the rewritten
        // file then matches the registry.
        if (serializer.upgraded) {
            serializer.save();
        }
        // Runs after the list is loaded and saved, so the set of registered packages is already
        // settled for this start.
        AppInstallDirs.getInstance().removeStaleDirectories();
    }

    /**
     * Registers one stored package. False when its APK is gone or no longer parses.
     */
    boolean loadPackage(PackageSettings settings) {
        try {
            // The stored copy is parsed again rather than trusted, so a deleted or corrupt APK
            // fails here and is caught below.
            PackageRecord record = PackageRegistry.parsePackage(new File(settings.apkPath));
            // A file at apkPath that now holds another package is refused, so one folder cannot
            // register under a second name.
            if (!settings.packageName.equals(record.packageName)) {
                return false;
            }
            AppInstallDirs.getInstance().updateCache(settings);
            uidAllocator.initAppId(record, settings);
            PackageRegistry.addPackage(record, settings);
            return true;
        } catch (Throwable e) {
            SLog.w(TAG, "load %s error:%s", settings.packageName, SLog.getStackTraceString(e));
            return false;
        }
    }

    /**
     * The list file was unreadable: the packages are taken back from the package.ini of each
     * install folder.
     */
    void onSettingsDeleted() {
        // Each child of the install root is taken as one package folder; listFiles gives null when
        // the root is missing or unreadable, and then nothing is recovered.
        File[] dirs = LibraryPaths.getAppInstallDir().listFiles();
        if (dirs == null) {
            return;
        }
        for (File dir : dirs) {
            PackageSettings settings = readPackageIni(new File(dir, "package.ini"));
            // Null means package.ini was missing, unreadable or incomplete; a name already
            // registered is skipped so a duplicate folder does not register twice.
            if (settings != null && PackageRegistry.getPackage(settings.packageName) == null) {
                // OR-accumulates, so one recovered package is enough to mark the list for saving.
                serializer.upgraded |= loadPackage(settings);
            }
        }
    }

    /**
     * Installs or updates the package in the APK for user 0. Returns a PackageManager INSTALL_*
     * code: INSTALL_SUCCEEDED, or the reason it was refused.
     */
    synchronized int installPackage(String apkPath, int flags) {
        File source = new File(apkPath);
        // A missing path or a directory is rejected before any parsing.
        if (!source.isFile()) {
            return PackageManager.INSTALL_FAILED_INVALID_URI;
        }
        PackageRecord record;
        try {
            record = PackageRegistry.parsePackage(source);
        } catch (Throwable e) {
            SLog.w(TAG, "parse %s error:%s", apkPath, SLog.getStackTraceString(e));
            return PackageManager.INSTALL_FAILED_INVALID_APK;
        }
        String packageName = record.packageName;
        PackageRecord existing = PackageRegistry.getPackage(packageName);
        PackageSettings oldSettings = PackageRegistry.getSettings(packageName);
        // An update must match the installed copy's signatures; a fresh install has nothing to
        // compare.
        if (existing != null && SignatureComparator.comparePackages(existing, record) != PackageManager.SIGNATURE_MATCH) {
            return PackageManager.INSTALL_FAILED_UPDATE_INCOMPATIBLE;
        }
        // An update keeps its old app id, so its uid stays the same; only a new package draws one,
        // and a negative result is reported as INSUFFICIENT_STORAGE.
        int appId = oldSettings != null ? oldSettings.appId : uidAllocator.allocateAppId(record);
        if (appId < 0) {
            return PackageManager.INSTALL_FAILED_INSUFFICIENT_STORAGE;
        }
        AppInstallDirs dirs = AppInstallDirs.getInstance();
        File packageDir = dirs.getPackageDir(packageName, true);
        File baseApk = dirs.getBaseApkFile(packageName, 0);
        PackageSettings settings = new PackageSettings();
        try {
            // Overwrites any earlier base APK, so from here on a failure has to clean up the
            // folder.
            Files.copy(source.toPath(), baseApk.toPath(), StandardCopyOption.REPLACE_EXISTING);
            // A null ABI leaves libPath null, and that null is what linkNativeLib later receives
            // for each user.
            settings.primaryCpuAbi = copyNativeLibraries(baseApk, packageDir);
            if (settings.primaryCpuAbi != null) {
                boolean is64 = NativeLibUtils.is64BitAbi(settings.primaryCpuAbi);
                settings.libPath = LibraryPaths.getAppLibDir(packageDir, is64, false).getPath();
            }
            // Parsed again from the copy, so the registered record describes the sandbox's file
            // and not the source path.
            record = PackageRegistry.parsePackage(baseApk);
        } catch (Throwable e) {
            SLog.w(TAG, "install %s error:%s", packageName, SLog.getStackTraceString(e));
            // The whole package folder goes; for an update the directory cache is given the old
            // settings back.
            FileUtils.deleteDir(packageDir);
            if (oldSettings != null) {
                dirs.updateCache(oldSettings);
            }
            return PackageManager.INSTALL_FAILED_INTERNAL_ERROR;
        }
        // One timestamp serves both fields, so a fresh install has firstInstallTime equal to
        // lastUpdateTime, while an update keeps its old firstInstallTime.
        long now = System.currentTimeMillis();
        settings.packageName = packageName;
        settings.apkPath = baseApk.getPath();
        settings.appId = appId;
        settings.firstInstallTime = oldSettings != null ? oldSettings.firstInstallTime : now;
        settings.lastUpdateTime = now;
        // An update keeps its user list; a fresh install is for user 0 only.
        settings.installedUsers = oldSettings != null ? oldSettings.installedUsers : new int[]{0};
        // package.ini is written before the registry changes, so the folder already describes the
        // new version when the list file is saved.
        writePackageIni(dirs.getPackageIniFile(packageName), settings);
        if (existing != null) {
            PackageRegistry.removePackage(packageName);
            // For an update, the old code directory is found from the old settings and deleted
            // before the new entry is added.
            FileUtils.deleteDir(new File(dirs.getCodeDirectory(oldSettings)));
        }
        PackageRegistry.addPackage(record, settings);
        // The list file is saved only once the registry holds the new entry.
        serializer.save();
        // Each installed user gets its data folder and a native library link to the new libPath.
        for (int userId : settings.installedUsers) {
            LibraryPaths.ensureDir(LibraryPaths.getAppDataDir(userId, packageName), true);
            NativeLibUtils.linkNativeLib(packageName, userId, settings.libPath);
        }
        // Listeners are told last, with the third argument saying whether an installed version was
        // replaced.
        PackageService.get().notifyInstalled(packageName, settings.installedUsers, existing != null);
        return PackageManager.INSTALL_SUCCEEDED;
    }

    /**
     * Removes the package for all users with its folder and data. False when it is not
     * installed.
     */
    synchronized boolean uninstallPackage(String packageName) {
        // Taken before removal because installedUsers and the code directory are still needed
        // after the entry is gone.
        PackageSettings settings = PackageRegistry.getSettings(packageName);
        if (settings == null) {
            return false;
        }
        // The registry entry goes and the list is saved before any files are deleted.
        PackageRegistry.removePackage(packageName);
        serializer.save();
        FileUtils.deleteDir(new File(AppInstallDirs.getInstance().getCodeDirectory(settings)));
        for (int userId : settings.installedUsers) {
            FileUtils.deleteDir(LibraryPaths.getAppDataDir(userId, packageName));
        }
        PackageService.get().notifyUninstalled(packageName, settings.installedUsers);
        return true;
    }

    /**
     * Extracts the .so files of the ABIs this device runs into lib/ and lib64/ of the package
     * folder. Returns the primary ABI, or null when the APK has no native code for the device.
     */
    private static String copyNativeLibraries(File apk, File packageDir) throws Exception {
        // mapLibsByAbi groups the APK's .so entry names by ABI, and selectAbisForDevice keeps
        // those ABIs the device can run.
        Map<String, List<String>> libs = NativeLibUtils.mapLibsByAbi(apk.getPath());
        List<String> abis = NativeLibUtils.selectAbisForDevice(libs);
        if (abis.isEmpty()) {
            return null;
        }
        try (ZipFile zip = new ZipFile(apk)) {
            for (String abi : abis) {
                File libDir = LibraryPaths.getAppLibDir(packageDir, NativeLibUtils.is64BitAbi(abi), true);
                for (String entryName : libs.get(abi)) {
                    // Only the name after the last slash is kept, so lib/arm64-v8a/libfoo.so lands
                    // as libfoo.so; with no slash, lastIndexOf gives -1 and the whole name is
                    // used.
                    File target = new File(libDir, entryName.substring(entryName.lastIndexOf('/') + 1));
                    try (InputStream in = zip.getInputStream(zip.getEntry(entryName))) {
                        Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        }
        // The primary ABI is picked among the extracted ones, taking the host process's bitness
        // into account.
        return NativeLibUtils.pickBestAbi(new HashSet<>(abis), ProcessHelper.is64Bit());
    }

    /**
     * Writes the parcel bytes as the whole file; FileOutputStream truncates the old content, and a
     * failure is only logged, so installing goes on without package.ini.
     */
    private static void writePackageIni(File file, PackageSettings settings) {
        Parcel parcel = Parcel.obtain();
        try (OutputStream out = new FileOutputStream(file)) {
            settings.writeToParcel(parcel, 0);
            out.write(parcel.marshall());
        } catch (Exception e) {
            SLog.w(TAG, "write %s error:%s", file, e);
        } finally {
            parcel.recycle();
        }
    }

    /**
     * Reads what writePackageIni wrote; any failure, including the constructor's
     * incomplete-settings check, yields null.
     */
    private static PackageSettings readPackageIni(File file) {
        Parcel parcel = Parcel.obtain();
        try {
            byte[] data = Files.readAllBytes(file.toPath());
            parcel.unmarshall(data, 0, data.length);
            // unmarshall leaves the position at the end of the data, so it must be reset before
            // reading fields.
            parcel.setDataPosition(0);
            return new PackageSettings(PackageSettingsSerializer.VERSION, parcel);
        } catch (Exception e) {
            return null;
        } finally {
            parcel.recycle();
        }
    }
}
