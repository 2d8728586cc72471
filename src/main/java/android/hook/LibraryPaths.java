package android.hook;

import com.jalsatix.virtual.core.SandboxEngine;

import java.io.File;

/**
 * The sandbox's folders under the host's data folder:
 * <pre>
 * virtual/data/app/&lt;pkg&gt;-&lt;random&gt;/   base.apk, lib/, lib64/ (AppInstallDirs)
 * virtual/data/app-secondary/&lt;pkg&gt;
 * virtual/data/system/              packages.ini, component-state.ini, accounts.ini, jobs.ini
 * virtual/data/user/&lt;user&gt;/data/&lt;pkg&gt;  app data; external_data/, external_obb/ beside it
 * virtual/storage/&lt;user&gt;/            external storage
 * virtual/legacy/&lt;user&gt;/              data of the older layout that VStorageManager moves
 * virtual/bin/
 * </pre>
 */
public class LibraryPaths {
    /** The external data kinds, each kept in a folder of that name in the user's folder. */
    public static final String[] DATA_DIR_NAMES = {"external_data", "external_obb"};

    public static File getRoot() {
        File dataDir = new File(SandboxEngine.get().getContext().getApplicationInfo().dataDir);
        return ensureDir(new File(dataDir, "virtual"), true);
    }

    public static File ensureDir(File dir, boolean create) {
        return ensureDir(dir, create, false);
    }

    /**
     * Creates the folder when asked, and opens it to other processes when accessible is set.
     */
    public static File ensureDir(File dir, boolean create, boolean accessible) {
        if (create && !dir.exists()) {
            dir.mkdirs();
        }
        if (accessible) {
            FileUtils.makeAccessible(dir);
        }
        return dir;
    }

    private static File getDataDir() {
        return ensureDir(new File(getRoot(), "data"), true);
    }

    public static File getAppInstallDir() {
        return ensureDir(new File(getDataDir(), "app"), true);
    }

    public static File getSecondaryAppDir() {
        return ensureDir(new File(getDataDir(), "app-secondary"), true);
    }

    private static File getSystemDir() {
        return ensureDir(new File(getDataDir(), "system"), true);
    }

    public static File getPackageListFile() {
        return new File(getSystemDir(), "packages.ini");
    }

    public static File getComponentStateFile() {
        return new File(getSystemDir(), "component-state.ini");
    }

    public static File getAccountsFile() {
        return new File(getSystemDir(), "accounts.ini");
    }

    public static File getJobsFile() {
        return new File(getSystemDir(), "jobs.ini");
    }

    public static File getUserDir(int userId) {
        return ensureDir(new File(getDataDir(), "user/" + userId), true);
    }

    public static File getAppDataDir(int userId, String packageName) {
        return new File(getUserDir(userId), "data/" + packageName);
    }

    /** The link in the app's data folder that points at its native libraries. */
    public static File getLibraryLink(int userId, String packageName) {
        return new File(ensureDir(getAppDataDir(userId, packageName), true), "lib");
    }

    /** lib64 or lib in the given folder. */
    public static File getAppLibDir(File dir, boolean is64, boolean create) {
        return ensureDir(new File(dir, is64 ? "lib64" : "lib"), create);
    }

    public static File getInternalDataDir(int userId) {
        return new File(getRoot(), "legacy/" + userId + "/data");
    }

    public static File getExternalDataDir(int userId) {
        return new File(getRoot(), "legacy/" + userId + "/external");
    }

    public static File getExternalStorageDir(int userId) {
        return ensureDir(new File(getRoot(), "storage/" + userId), true);
    }

    public static File getMockExternalDataDir(int userId, String packageName) {
        return new File(getExternalStorageDir(userId), "Android/data/" + packageName);
    }

    public static File getSystemBinDir() {
        return ensureDir(new File(getRoot(), "bin"), true);
    }
}
