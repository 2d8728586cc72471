/*
 * Maps each package name to its directory under the app install root and builds file paths inside
 * that directory. Directory names come from a static cache shared by all callers. getDirectoryName
 * fills the cache lazily with a generated name, loadDirectoryCache rebuilds it from the
 * directories on disk, and updateCache takes it from stored package settings.
 * removeStaleDirectories deletes every directory the cache does not name, so the cache must be
 * filled first; with an empty cache it deletes every directory except those keyed system or
 * android. Each cache access locks the map itself.
 */
package android.hook;

import android.text.TextUtils;
import android.util.Base64;

import com.jalsatix.virtual.core.SandboxEngine;
import com.jalsatix.virtual.tool.utils.SLog;

import java.io.File;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppInstallDirs {
    private static final AppInstallDirs INSTANCE = new AppInstallDirs();
    private final String dashSeparator = "-";
    /**
     * Read once in the constructor. loadDirectoryCache and removeStaleDirectories scan this
     * directory, while getPackageDir asks LibraryPaths for the root again on each call.
     */
    private final File installRoot;
    private static final boolean CACHE_ENABLED = true;
    /**
     * Keyed by package name and valued by the directory's file name, e.g. com.example.app maps to
     * com.example.app- followed by 24 characters; every access locks this map.
     */
    private static final Map<String, String> pathCache = new HashMap<>();
    private final String tildeSeparator = "~~";
    private static final SecureRandom random = new SecureRandom();

    private AppInstallDirs() {
        this.installRoot = LibraryPaths.getAppInstallDir();
    }

    public static AppInstallDirs getInstance() {
        return INSTANCE;
    }

    /**
     * Types 0 and 1 resolve to the package's own directory in the install root, which getAppDir
     * prepares. Any other type, e.g. 2, gives a plain File under the secondary app directory with
     * no directory preparation.
     */
    private File resolveDir(String packageName, int type) {
        switch (type) {
            case 0:
            case 1:
                break;
            default:
                return new File(LibraryPaths.getSecondaryAppDir(), packageName);
        }
        return getAppDir(packageName);
    }

    /**
     * Returns the cached name unless regenerate is true or nothing is cached; then a new name
     * replaces the entry. Nothing here deletes the old directory, so it stays on disk until
     * removeStaleDirectories runs.
     */
    private String getDirectoryName(String packageName, boolean regenerate) {
        Map<String, String> map = pathCache;
        synchronized (map) {
            String directoryName = map.get(packageName);
            if (directoryName == null || regenerate) {
                directoryName = generateDirName(packageName);
                map.put(packageName, directoryName);
            }
            return directoryName;
        }
    }

    private String generateDirName(String packageName) {
        // Packages the config reports as system apps keep the bare package name with no suffix, so
        // their directory name does not change when the name is regenerated.
        if (SandboxEngine.getConfig().isSystemApp(packageName)) {
            return packageName;
        }
        // 16 random bytes encode to 24 characters with padding, with URL_SAFE and NO_WRAP,
        // so the name has no '/' and no line break. The URL-safe alphabet can itself produce '-',
        // which is why readers split at the first dash.
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        return packageName + '-' + Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP);
    }

    public File getAppDir(String packageName) {
        return getPackageDir(packageName, false);
    }

    public File getPackageDir(String packageName, boolean regenerate) {
        return LibraryPaths.ensureDir(new File(LibraryPaths.getAppInstallDir(), getDirectoryName(packageName, regenerate)), true);
    }

    /**
     * Goes through getAppDir, so the cached name is used and is never regenerated here.
     */
    public File getPackageDirFor(String packageName, boolean create, boolean accessible) {
        return LibraryPaths.ensureDir(getAppDir(packageName), create, accessible);
    }

    public File getBaseApkFile(String packageName, int type) {
        // The file name is a decoded constant, placed in whichever directory resolveDir picks for
        // type.
        return new File(resolveDir(packageName, type), StringDecoder.decode("YmFzZS5hcGs="));
    }

    public String getCodeDirectory(PackageSettings settings) {
        if (settings.apkPath == null) {
            return null;
        }
        // 47 is the character code of '/', so this keeps everything before the last slash, e.g.
        // /root/pkg-Ab/file.apk gives /root/pkg-Ab. updateCache then takes its last segment,
        // pkg-Ab.
        return settings.apkPath.substring(0, settings.apkPath.lastIndexOf(47));
    }

    public File getPackageIniFile(String packageName) {
        return new File(getAppDir(packageName), "package.ini");
    }

    public File getPackageDirCreated(String packageName, boolean create) {
        return getPackageDirFor(packageName, create, true);
    }

    /**
     * Adds entries to the cache from the names in the install root without clearing what is
     * already cached.
     */
    public void loadDirectoryCache() {
        String str;
        Map<String, String> map = pathCache;
        synchronized (map) {
            if (this.installRoot.exists()) {
                File[] listFiles = this.installRoot.listFiles();
                if (listFiles != null) {
                    List<File> asList = Arrays.asList(listFiles);
                    // oldest first, so the newest directory of a package wins
                    Collections.sort(asList, new Comparator<File>() {
                        public int compare(File file, File file2) {
                            return Long.compare(file.lastModified(), file2.lastModified());
                        }
                    });
                    for (File file : asList) {
                        String name = file.getName();
                        // Only the first dash counts because the random part can contain dashes
                        // too, e.g. com.a-x-y gives the key com.a. A name with no dash, or one
                        // that starts with a dash, is its own key.
                        int indexOf = name.indexOf(dashSeparator);
                        if (indexOf > 0) {
                            str = name.substring(0, indexOf);
                        } else {
                            str = name;
                        }
                        SLog.v("AppInstaller", "put:[%s]", name);
                        pathCache.put(str, name);
                    }
                }
            }
        }
    }

    /**
     * Overwrites whatever loadDirectoryCache chose for this package with the directory recorded in
     * the settings' apkPath.
     */
    public void updateCache(PackageSettings packageSettings) {
        String codeDirectory = getCodeDirectory(packageSettings);
        if (codeDirectory != null) {
            String name = new File(codeDirectory).getName();
            SLog.v("AppInstaller", "updateBySettings:[%s]", name);
            Map<String, String> map = pathCache;
            synchronized (map) {
                map.put(packageSettings.packageName, name);
            }
        }
    }

    public File getSignatureIniFile(String packageName) {
        return new File(getAppDir(packageName), "signature.ini");
    }

    public void removeStaleDirectories() {
        String str;
        Map<String, String> map = pathCache;
        synchronized (map) {
            if (this.installRoot.exists()) {
                File[] listFiles = this.installRoot.listFiles();
                if (listFiles != null) {
                    for (File file : listFiles) {
                        String name = file.getName();
                        int indexOf = name.indexOf(dashSeparator);
                        if (indexOf > 0) {
                            str = name.substring(0, indexOf);
                        } else {
                            str = name;
                        }
                        // Names keyed system or android are kept whether or not they are cached.
                        // Any other entry is deleted when its key has no cached name or a
                        // different one, e.g. com.a-old while the cache holds com.a-new.
                        if (!"system".equals(str) && !"android".equals(str)) {
                            String str2 = pathCache.get(str);
                            if (str2 == null || !TextUtils.equals(str2, name)) {
                                SLog.w("AppInstaller", "delete:[%s] old=%s", name, str2);
                                FileUtils.deleteDir(file);
                            }
                        }
                    }
                }
            }
        }
    }

    public File getSignatureInfoIniFile(String packageName) {
        return new File(getAppDir(packageName), "signature_info.ini");
    }

    @Deprecated
    public File findBaseApk(String packageName) {
        // Type 1 is the package's own install directory. The first existing numbered file from 1
        // to 10 wins; if none exists, the result is the same decoded name getBaseApkFile uses.
        File resolveDir = resolveDir(packageName, 1);
        for (int i = 1; i <= 10; i++) {
            File file = new File(resolveDir, "base-" + i + ".apk");
            if (file.exists()) {
                return file;
            }
        }
        return new File(resolveDir, StringDecoder.decode("YmFzZS5hcGs="));
    }
}
