/*
 * Manages the sandbox's on-disk layout. It looks up paths through LibraryPaths, passes permission
 * changes and path redirection to SandboxNative, and migrates per-user app data. copyAllUserData
 * drives the migration by calling copyDataAsUser for user 0 and then for each other user.
 * copyDataAsUser moves directories from the internal and external source folders into the user
 * directory through moveMatchingDirs, then deletes both source folders. isNeedCopyData reports
 * whether such source data exists for user 0, and get() returns the single shared instance.
 */
package com.jalsatix.virtual.core.api;

import android.hook.FileUtils;
import android.hook.Lazy;
import android.hook.LibraryPaths;
import android.hook.ProcessHelper;

import com.jalsatix.virtual.core.IStorageComponent;
import com.jalsatix.virtual.jni.SandboxNative;
import com.jalsatix.virtual.models.InstalledAppInfo;
import com.jalsatix.virtual.models.UserInfo;

import java.io.File;

public class VStorageManager implements IStorageComponent {
    /**
     * Mode values for chmod: MOD_FORBID and MOD_READ_ONLY each select their own native call, and
     * every other value, MOD_PUBLIC included, takes the final branch.
     */
    public static final int MOD_PUBLIC = 0;
    public static final int MOD_READ_ONLY = 1;
    public static final int MOD_FORBID = 2;
    private static final String MUSIC_DIR = "Music";
    private static final String PODCASTS_DIR = "Podcasts";
    private static final String RINGTONES_DIR = "Ringtones";
    private static final String ALARMS_DIR = "Alarms";
    private static final String NOTIFICATIONS_DIR = "Notifications";
    private static final String PICTURES_DIR = "Pictures";
    private static final String MOVIES_DIR = "Movies";
    private static final String DOWNLOAD_DIR = "Download";
    private static final String DCIM_DIR = "DCIM";
    private static final String DOCUMENTS_DIR = "Documents";
    /**
     * The ten public folder names above, exposed as one array in the order listed.
     */
    public static final String[] STANDARD_DIRECTORIES = new String[]{
            MUSIC_DIR, PODCASTS_DIR, RINGTONES_DIR, ALARMS_DIR, NOTIFICATIONS_DIR, PICTURES_DIR, MOVIES_DIR, DOWNLOAD_DIR, DCIM_DIR, DOCUMENTS_DIR
    };

    private static final Lazy<VStorageManager> instanceHolder = new Lazy<>(VStorageManager::new);

    public static VStorageManager get() {
        return instanceHolder.get();
    }

    /**
     * Moves each subdirectory of src into dst under the same name and skips plain files; when
     * listFiles returns null, for example for a missing src, the call ends without doing anything.
     */
    private void moveMatchingDirs(File src, File dst, String parentFilter) {
        File[] srcFiles = src.listFiles();
        if (srcFiles == null) {
            return;
        }

        for (File srcDir : srcFiles) {
            if (srcDir.isDirectory()) {
                String name = srcDir.getName();
                // Only dotless names are filtered: a name such as com.example.app always passes,
                // while a dotless name like cache passes only when parentFilter is null or equals
                // it exactly.
                if (!name.contains(".")) {
                    if (parentFilter != null && !parentFilter.equals(name)) {
                        continue;
                    }
                }
                // move dir, falling back to a copy if the rename fails
                File dstDir = new File(dst, srcDir.getName());
                // The rename is tried only when dstDir is absent or FileUtils.isNotEmpty returns
                // false for it; an existing target with content goes straight to copyDir, and
                // srcDir is left for the caller's later delete.
                if (!dstDir.exists() || !FileUtils.isNotEmpty(dstDir)) {
                    FileUtils.deleteDir(dstDir);
                    if (srcDir.renameTo(dstDir)) {
                        continue;
                    }
                }

                FileUtils.copyDir(srcDir, dstDir);
            }
        }
    }

    /**
     * For userId 0 and pkgName com.example.app this yields Android/data/com.example.app under the
     * user's external storage directory.
     */
    public static File getExternalStorageAppDataDir(int userId, String pkgName) {
        return new File(getExternalStorageDirectory(userId), "Android/data/" + pkgName);
    }

    public static File getExternalStorageDirectory(int userId) {
        return LibraryPaths.getExternalStorageDir(userId);
    }

    @Deprecated
    public static File getMockExternalAndroidDataDirectory(int userId, String pkgName) {
        return LibraryPaths.getMockExternalDataDir(userId, pkgName);
    }

    @Override
    public void chmod(String path, int mode, boolean recursive) {
        // The checks run in order, so an unknown mode such as 7 falls through to the same call as
        // MOD_PUBLIC.
        if (mode == MOD_FORBID) {
            SandboxNative.c(path, recursive);
        } else if (mode == MOD_READ_ONLY) {
            SandboxNative.a(path, recursive);
        } else {
            SandboxNative.b(path, recursive);
        }
    }

    @Override
    public void copyAllUserData(String parentPackageName) {
        // copy data of user 0 first
        copyDataAsUser(0, parentPackageName);
        // User 0 is skipped here because it was handled above, so it is not processed a second
        // time.
        for (UserInfo userInfo : VUserManager.get().getUsers()) {
            int userId = userInfo.id;
            if (userId != 0) {
                copyDataAsUser(userId, parentPackageName);
            }
        }
    }

    /**
     * Every entry of DATA_DIR_NAMES receives the matching directories of the external source
     * folder of the same name.
     */
    @Override
    public void copyDataAsUser(int userId, String parentName) {
        // Internal data lands in the data folder of the user dir, and each external folder named
        // in DATA_DIR_NAMES lands in the folder of the same name there.
        File destInternal = LibraryPaths.getUserDir(userId);
        File srcInternal = LibraryPaths.getInternalDataDir(userId);
        File srcExternal = LibraryPaths.getExternalDataDir(userId);

        // move internal data
        moveMatchingDirs(srcInternal, new File(destInternal, "data"), parentName);
        // move external data
        for (String dirName : LibraryPaths.DATA_DIR_NAMES) {
            moveMatchingDirs(new File(srcExternal, dirName), new File(destInternal, dirName), parentName);
        }

        // Both source trees are removed in full afterwards, so anything moveMatchingDirs passed
        // over is deleted rather than kept: plain files, and dotless directories that don't match
        // parentName.
        FileUtils.deleteDir(srcInternal);
        FileUtils.deleteDir(srcExternal);
    }

    public File getAppDataDir(String packageName, int userId) {
        return LibraryPaths.getAppDataDir(userId, packageName);
    }

    public File getAppLibDirectory(File dataDir) {
        return LibraryPaths.getAppLibDir(dataDir, ProcessHelper.is64Bit(), true);
    }

    public File getAppLibDirectory(String packageName) {
        // Looks the package up with 0 as the second argument and returns null when no info comes
        // back; otherwise the lib dir is chosen under the install directory for the bitness of the
        // current process.
        InstalledAppInfo installedAppInfo = VPackageManager.get().getInstalledAppInfo(packageName, 0);
        if (installedAppInfo == null) {
            return null;
        }
        return LibraryPaths.getAppLibDir(new File(installedAppInfo.installedDir), ProcessHelper.is64Bit(), true);
    }

    @Override
    public File getFileRoot() {
        return LibraryPaths.getRoot();
    }

    /**
     * Both path translations are left entirely to SandboxNative, with the string passed and
     * returned unchanged.
     */
    @Override
    public String getOriginalPath(String path) {
        return SandboxNative.b(path);
    }

    @Override
    public String getRedirectedPath(String origPath) {
        return SandboxNative.a(origPath);
    }

    @Override
    public File getSystemBinDir() {
        return LibraryPaths.getSystemBinDir();
    }

    /**
     * Only user 0's source folders are checked: the internal check looks at the package's own
     * subfolder, while the external check counts any non-empty DATA_DIR_NAMES folder whatever
     * package it belongs to.
     */
    @Override
    public boolean isNeedCopyData(String packageName) {
        File dstInternal = LibraryPaths.getInternalDataDir(0);
        if (FileUtils.isNotEmpty(new File(dstInternal, packageName))) {
            return true;
        }

        File dstExternal = LibraryPaths.getExternalDataDir(0);
        for (String dirName : LibraryPaths.DATA_DIR_NAMES) {
            if (FileUtils.isNotEmpty(new File(dstExternal, dirName))) {
                return true;
            }
        }

        return false;
    }

    @Override
    public void redirect(String origPath, String newPath, boolean isDir) {
        SandboxNative.a(origPath, newPath, isDir);
    }
}
