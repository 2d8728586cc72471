/*
 * Decides which framework jar libraries an app's ApplicationInfo carries, filling
 * sharedLibraryFiles and, on API 29 and above, the sharedLibraryInfos field. applyLibraries is the
 * entry point: for each package name it either reads the real library list from the unhooked
 * package manager or builds one from the built-in SharedLibrary entries whose isNeeded test
 * passes. It then stores the result in a static map keyed by package name. SharedLibraryInfo
 * objects come from whichever reflective constructor mirror exists. A later call for the same
 * package reuses the stored holder, so the first call's useCache flag and request decide what that
 * package gets.
 */
package android.hook;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.SharedLibraryInfo;
import android.content.pm.VersionedPackage;
import android.os.Build;
import android.text.TextUtils;

import androidx.collection.ArrayMap;

import com.jalsatix.virtual.core.SandboxEngine;
import com.jalsatix.virtual.tool.compat.BuildCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SharedLibraries {
    /**
     * Joined with each library's file name to form absolute jar paths, e.g.
     * /system/framework/android.test.base.jar.
     */
    public static final String frameworkDir = "/system/framework/";
    /**
     * Filled once in the static block below; this order sets the order of generated paths and
     * which entry the find methods return first.
     */
    private static final List<SharedLibrary> libraries = new ArrayList<>();
    /**
     * Keyed by package name and holding the result of the first applyLibraries call for that
     * package; nothing in this class removes entries.
     */
    private static final ArrayMap<String, SharedLibraryHolder> cache = new ArrayMap<>();

    static {
        libraries.add(new ApacheLegacyLibrary());
        libraries.add(new TestBaseLibrary());
        libraries.add(new LocationProviderLibrary());
        libraries.add(new TestMockLibrary());
        libraries.add(new TestRunnerLibrary());
    }

    /**
     * Linear scan returning the first library whose jar name equals fileName, or null; every
     * getFileName returns a literal, so a null fileName matches nothing under TextUtils.equals.
     */
    public static SharedLibrary findByFileName(String fileName) {
        for (SharedLibrary library : libraries) {
            if (TextUtils.equals(library.getFileName(), fileName)) {
                return library;
            }
        }
        return null;
    }

    /**
     * Same scan as findByFileName but compares the library name; null when no entry matches.
     */
    public static SharedLibrary findByName(String name) {
        for (SharedLibrary library : libraries) {
            if (TextUtils.equals(library.getName(), name)) {
                return library;
            }
        }
        return null;
    }

    /**
     * Builds an info owned by package "android" version 0 from the library name and its absolute
     * jar path, trying ctorS, then ctorQ, then ctorP so the first mirror present is used; ctorP
     * takes no path. Returns null when none of the three exists.
     */
    private static SharedLibraryInfo buildLibraryInfo(SharedLibrary library) {
        String name = library.getName();
        String path = new File(frameworkDir, library.getFileName()).getAbsolutePath();
        if (SharedLibraryInfoMirror.ctorS != null) {
            return SharedLibraryInfoMirror.ctorS.newInstance(path, null, null, name, -1, 0, new VersionedPackage("android", 0), null, null, false);
        } else if (SharedLibraryInfoMirror.ctorQ != null) {
            return SharedLibraryInfoMirror.ctorQ.newInstance(path, null, null, name, -1, 0, new VersionedPackage("android", 0), null, null);
        } else if (SharedLibraryInfoMirror.ctorP != null) {
            return SharedLibraryInfoMirror.ctorP.newInstance(name, -1, 0, new VersionedPackage("android", 0), null);
        }
        return null;
    }

    /**
     * Each build sits in its own try, so a failing reflective constructor drops only that library;
     * the result may be shorter than the input but is never null.
     */
    private static List<SharedLibraryInfo> buildLibraryInfos(List<SharedLibrary> neededLibraries) {
        List<SharedLibraryInfo> result = new ArrayList<>();
        for (SharedLibrary library : neededLibraries) {
            SharedLibraryInfo info = null;
            try {
                info = buildLibraryInfo(library);
            } catch (Throwable th) {
            }
            if (info != null) {
                result.add(info);
            }
        }
        return result;
    }

    /**
     * Maps full paths back to known libraries by the text after the last slash, e.g.
     * /system/framework/android.test.mock.jar to TestMockLibrary. Paths with no slash, or whose
     * only slash is at index 0, are skipped, as are unknown jars. Returns null only for a null
     * array, and exceptions from buildLibraryInfo propagate to the caller.
     */
    private static List<SharedLibraryInfo> buildLibraryInfosFromFiles(String[] sharedLibraryFiles) {
        if (sharedLibraryFiles != null) {
            List<SharedLibraryInfo> result = new ArrayList<>();
            for (String file : sharedLibraryFiles) {
                int split = file.lastIndexOf('/');
                if (split > 0) {
                    SharedLibrary library = findByFileName(file.substring(split + 1));
                    if (library != null) {
                        SharedLibraryInfo info = buildLibraryInfo(library);
                        if (info != null) {
                            result.add(info);
                        }
                    }
                }
            }
            return result;
        }
        return null;
    }

    /**
     * Fills ai from a per-package holder. On a miss with useCache set, it first asks the unhooked
     * package manager for the installed app's library files. If that throws or reports none, it
     * falls back to the built-in libraries that pass isNeeded for ai and request. The holder is
     * stored in either case, so later calls for that package ignore useCache and request.
     */
    public static void applyLibraries(ApplicationInfo ai, LibraryRequest request, boolean useCache) {
        SharedLibraryHolder data = cache.get(ai.packageName);
        if (data == null) {
            if (useCache) {
                PackageManager unhookPackageManager = SandboxEngine.get().getUnHookPackageManager();
                try {
                    // Any failure here, such as an unknown package, is swallowed and leaves data
                    // null, so the fallback below runs.
                    ApplicationInfo share = unhookPackageManager.getApplicationInfo(ai.packageName, PackageManager.GET_SHARED_LIBRARY_FILES);
                    if (share.sharedLibraryFiles != null) {
                        data = new SharedLibraryHolder(share.sharedLibraryFiles, true);
                        if (Build.VERSION.SDK_INT >= 29) {
                            // Takes any infos already present on ai; if there are none, they are
                            // rebuilt from the file names the package manager returned, keeping
                            // only the known framework jars.
                            data.sharedLibraryInfos = AidlUtils.getFieldSafely(ApplicationInfoRef.sharedLibraryInfos, ai, null);
                            if (data.libraryFiles != null && data.sharedLibraryInfos == null) {
                                data.sharedLibraryInfos = buildLibraryInfosFromFiles(share.sharedLibraryFiles);
                            }
                        }
                    }
                } catch (Throwable th) {
                }
            }
            // Reached on a miss when useCache is false, when the lookup failed, or when the app
            // has no shared library files.
            if (data == null) {
                List<String> neededLibs = new ArrayList<>();
                List<SharedLibrary> neededSharedLibs = new ArrayList<>();
                for (SharedLibrary library : libraries) {
                    if (library.isNeeded(ai, request)) {
                        neededLibs.add(new File(frameworkDir, library.getFileName()).getAbsolutePath());
                        neededSharedLibs.add(library);
                    }
                }
                // outside=false marks a list built from the rules here; when no library is needed,
                // this is an empty array rather than null.
                data = new SharedLibraryHolder(neededLibs.toArray(new String[0]), false);
                if (Build.VERSION.SDK_INT >= 29) {
                    data.sharedLibraryInfos = buildLibraryInfos(neededSharedLibs);
                }
            }
            cache.put(ai.packageName, data);
        }
        // Applied on every call, hit or miss, so each ApplicationInfo passed in for a package
        // receives the same array instance.
        ai.sharedLibraryFiles = data.libraryFiles;
        if (Build.VERSION.SDK_INT >= 29) {
            // Written through the ApplicationInfoRef field accessor rather than directly.
            AidlUtils.trySetField(ApplicationInfoRef.sharedLibraryInfos, ai, data.sharedLibraryInfos);
        }
    }

    /**
     * Included only on API 28 and above, and there for apps targeting below 28 or declaring it as
     * required or optional.
     */
    static class ApacheLegacyLibrary implements SharedLibrary {
        @Override
        public String getName() {
            return TestLibraryNames.apacheLegacy;
        }

        @Override
        public boolean isNeeded(ApplicationInfo ai, LibraryRequest request) {
            return Build.VERSION.SDK_INT >= 28 && (ai.targetSdkVersion < 28 || isLibraryAllowed(getName(), request.getRequiredLibraries(), request.getOptionalLibraries()));
        }

        @Override
        public String getFileName() {
            // The jar name depends on BuildCompat.isQ(), so the generated path and findByFileName
            // matching change with the running platform.
            return BuildCompat.isQ() ? "org.apache.http.legacy.jar" : "org.apache.http.legacy.boot.jar";
        }
    }

    static class TestBaseLibrary implements SharedLibrary {
        @Override
        public String getName() {
            return TestLibraryNames.testBase;
        }

        @Override
        public boolean isNeeded(ApplicationInfo ai, LibraryRequest request) {
            // Always included when BuildCompat.isQ() is true; otherwise only for apps targeting
            // below 28 or declaring it.
            return BuildCompat.isQ() || ai.targetSdkVersion < 28 || isLibraryAllowed(getName(), request.getRequiredLibraries(), request.getOptionalLibraries());
        }

        @Override
        public String getFileName() {
            return "android.test.base.jar";
        }
    }

    /**
     * This library, like the test runner and location provider ones, is added only when the
     * request lists it as required or optional.
     */
    static class TestMockLibrary implements SharedLibrary {
        @Override
        public String getName() {
            return TestLibraryNames.testMock;
        }

        @Override
        public boolean isNeeded(ApplicationInfo ai, LibraryRequest request) {
            return isLibraryAllowed(getName(), request.getRequiredLibraries(), request.getOptionalLibraries());
        }

        @Override
        public String getFileName() {
            return "android.test.mock.jar";
        }
    }

    static class TestRunnerLibrary implements SharedLibrary {
        @Override
        public String getName() {
            return TestLibraryNames.testRunner;
        }

        @Override
        public boolean isNeeded(ApplicationInfo ai, LibraryRequest request) {
            return isLibraryAllowed(getName(), request.getRequiredLibraries(), request.getOptionalLibraries());
        }

        @Override
        public String getFileName() {
            return "android.test.runner.jar";
        }
    }

    static class LocationProviderLibrary implements SharedLibrary {
        @Override
        public String getName() {
            return "com.android.location.provider";
        }

        @Override
        public boolean isNeeded(ApplicationInfo ai, LibraryRequest request) {
            return isLibraryAllowed(getName(), request.getRequiredLibraries(), request.getOptionalLibraries());
        }

        @Override
        public String getFileName() {
            return "com.android.location.provider.jar";
        }
    }

    /**
     * getFileName is the jar under frameworkDir, getName is matched against the request's lists,
     * and isNeeded decides inclusion when no package manager list is used.
     */
    interface SharedLibrary {
        String getFileName();

        String getName();

        boolean isNeeded(ApplicationInfo applicationInfo, LibraryRequest libraryRequest);
    }

    /**
     * Supplies the library names an app declares; either list may be null and then counts as
     * empty.
     */
    public interface LibraryRequest {
        List<String> getOptionalLibraries();

        List<String> getRequiredLibraries();
    }

    public interface TestLibraryNames {
        public static final String apacheLegacy = "org.apache.http.legacy";
        public static final String testBase = "android.test.base";
        public static final String testMock = "android.test.mock";
        public static final String testRunner = "android.test.runner";
    }

    /**
     * True when name is in the required list, otherwise when it is in the optional list, with null
     * lists treated as empty; e.g. required=null and optional=[android.test.mock] allow only
     * android.test.mock.
     */
    private static boolean isLibraryAllowed(String name, List<String> requiredLibraries, List<String> optionalLibraries) {
        if (requiredLibraries != null && requiredLibraries.contains(name)) {
            return true;
        }
        if (optionalLibraries != null) {
            return optionalLibraries.contains(name);
        }
        return false;
    }

    /**
     * Cache entry for one package: libraryFiles and outside are fixed at construction, while
     * sharedLibraryInfos is filled afterwards and stays null below API 29.
     */
    private static class SharedLibraryHolder {
        public final String[] libraryFiles;
        /**
         * True when libraryFiles came from the package manager's real list, false when built from
         * the rules here; in this class it is only read by toString.
         */
        public final boolean outside;
        public List sharedLibraryInfos;

        public SharedLibraryHolder(String[] libraryFiles, boolean outside) {
            this.libraryFiles = libraryFiles;
            this.outside = outside;
        }

        public String toString() {
            return "Holder{sharedLibraryInfos=" + this.sharedLibraryInfos + ", sharedLibraryFiles=" + Arrays.toString(this.libraryFiles) + ", outside=" + this.outside + '}';
        }
    }
}
