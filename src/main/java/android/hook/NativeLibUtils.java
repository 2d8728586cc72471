package android.hook;

import android.content.pm.ApplicationInfo;
import android.text.TextUtils;

import com.jalsatix.virtual.core.AppProcess;
import com.jalsatix.virtual.core.SandboxEngine;
import com.jalsatix.virtual.tool.utils.SLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class NativeLibUtils {
    private static final String TAG = "NativeLibraryUtil";

    /**
     * Null until isArmDevice first runs, then holds the answer for the rest of the process.
     */
    private static Boolean armCache;

    public static boolean isArmDevice() {
        if (armCache == null) {
            // Starts as false, so a null primaryCpuAbi or any non-ARM value, such as x86 or mips,
            // is cached as false.
            armCache = false;
            ApplicationInfo appInfo = SandboxEngine.get().getContext().getApplicationInfo();
            String primaryAbi = ApplicationInfoRef.primaryCpuAbi.get(appInfo);
            if ("armeabi".equals(primaryAbi) || "armeabi-v7a".equals(primaryAbi) || "arm64-v8a".equals(primaryAbi)) {
                armCache = true;
            }
        }
        return armCache;
    }

    /**
     * For example, is64=true on ARM gives arm64-v8a, and is64=false on a non-ARM device gives x86.
     * A mips device counts as non-ARM and so gets x86 names.
     */
    public static String getDefaultAbi(boolean is64) {
        if (is64) {
            return isArmDevice() ? "arm64-v8a" : "x86_64";
        } else {
            return isArmDevice() ? "armeabi-v7a" : "x86";
        }
    }

    /**
     * Names outside both lists, such as unknown ABIs, are false here and in is32BitAbi, so some
     * sets match neither check.
     */
    public static boolean is64BitAbi(String abi) {
        return "arm64-v8a".equals(abi)
            || "x86_64".equals(abi)
            || "mips64".equals(abi);
    }

    public static boolean is32BitAbi(String abi) {
        return "armeabi".equals(abi)
            || "armeabi-v7a".equals(abi)
            || "mips".equals(abi)
            || "x86".equals(abi);
    }

    public static boolean containsAny64BitAbi(Set<String> abis) {
        for (String abi : abis) {
            if (is64BitAbi(abi)) {
                return true;
            }
        }
        return false;
    }

    public static boolean containsAny32BitAbi(Set<String> abis) {
        for (String abi : abis) {
            if (is32BitAbi(abi)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the directory names under lib/ that hold .so files; for example,
     * lib/arm64-v8a/libfoo.so yields arm64-v8a. Any exception, including an unreadable APK, gives
     * an empty set, so failure looks the same as an APK with no native code.
     */
    public static Set<String> listAbis(String apkPath) {
        try (ZipFile zipFile = new ZipFile(apkPath)) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
             Set<String> abis = new HashSet<>();
             while (entries.hasMoreElements()) {
                 ZipEntry entry = entries.nextElement();
                 String entryName = entry.getName();
                // Skip entries containing "../"
                if (entryName.contains("../")) {
                    continue;
                }
                if (entryName.startsWith("lib/") && !entry.isDirectory() && entryName.endsWith(".so")) {
                    // Takes the text between the first and last slash, so lib/a/b/libx.so yields
                    // a/b. An entry sitting directly under lib/ makes substring throw, and the
                    // catch then returns the empty set.
                    String abi = entryName.substring(entryName.indexOf("/") + 1, entryName.lastIndexOf("/"));
                    abis.add(abi);
                }
             }
             return abis;
        } catch (Exception e) {
            e.printStackTrace();
            return Collections.emptySet();
        }
    }

    /**
     * Groups full entry names by ABI; for example, lib/x86/liba.so and lib/x86/libb.so give x86
     * mapped to both names. An exception stops the scan, and whatever was collected up to then is
     * returned.
     */
    public static Map<String, List<String>> mapLibsByAbi(String apkPath) {
        Map<String, List<String>> libs = new HashMap<>();
        try (ZipFile zipFile = new ZipFile(apkPath)) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String entryName = entry.getName();
                 // Skip entries containing "../"
                if (entryName.contains("../")) {
                    continue;
                }
                if (entryName.startsWith("lib/") && !entry.isDirectory() && entryName.endsWith(".so")) {
                    String abi = entryName.substring(entryName.indexOf("/") + 1, entryName.lastIndexOf("/"));
                    List<String> list = libs.get(abi);
                    if (list == null) {
                        list = new ArrayList<>();
                        libs.put(abi, list);
                    }
                    list.add(entryName);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return libs;
    }

    public static boolean isAbiSupported(String abi) {
        if (abi == null) {
            return false;
        }

        // Checks the name against the bitness of the current process, so a 32-bit ABI counts as
        // unsupported in a 64-bit process.
        return ProcessHelper.is64Bit() ? is64BitAbi(abi) : is32BitAbi(abi);
    }


    /**
     * The candidate names follow isArmDevice. The preferred width is tried first, then 64-bit,
     * then 32-bit, then armeabi. For example, ARM with prefer64=false and the set {arm64-v8a}
     * finds no 32-bit match and falls back to arm64-v8a. Non-ARM devices have no old ABI, and a
     * set holding only the other family's names returns null.
     */
    public static String pickBestAbi(Set<String> abis, boolean prefer64) {
        if (abis == null || abis.size() == 0) {
            return null;
        }
        String abi64 = null;
        String abi32 = null;
        String abiOld = null;
        if (isArmDevice()) {
            abi64 = "arm64-v8a";
            abi32 = "armeabi-v7a";
            abiOld = "armeabi";
        } else {
            abi64 = "x86_64";
            abi32 = "x86";
        }
        boolean contain64 = abis.contains(abi64);
        boolean contain32 = abis.contains(abi32);
        boolean containOld = (abiOld != null && abis.contains(abiOld));
        if (prefer64) {
            if (contain64) {
                return abi64;
            }
        } else {
            if (contain32) {
                return abi32;
            }
            if (containOld) {
                return abiOld;
            }
        }
        // fallback
        if (contain64) {
            return abi64;
        }
        if (contain32) {
            return abi32;
        }
        if (containOld) {
            return abiOld;
        }
        // unsupported
        return null;
    }

    /**
     * Returns true without doing anything when resultString is empty or missing. It returns false
     * only when a file step throws.
     */
    public static boolean linkNativeLib(String eventType, int eventCode, String resultString) {
        if (TextUtils.isEmpty(resultString) || !FileUtils.exists(resultString)) {
            return true;
        }
        try {
            File targetLibPath = LibraryPaths.getLibraryLink(eventCode, eventType);
            // An existing entry that is not a symlink to resultString is deleted, so the check
            // below creates the link afresh.
            if (targetLibPath.exists() && !FileUtils.isSymlinkTo(targetLibPath, resultString)) {
                FileUtils.deleteFile(targetLibPath);
            }
            if (!targetLibPath.exists()) {
                SLog.d(TAG, "link:" + resultString + "->" + targetLibPath);
                FileUtils.createSymlink(resultString, targetLibPath.getPath());
            }
            return true;
        } catch (Throwable e) {
            SLog.w(TAG, "link lib error:%s", SLog.getStackTraceString(e));
        }
        return false;
    }

    /**
     * @return true if libs map is empty.
     */
    public static boolean isAbiMapEmpty(Map<String, List<String>> libs) {
        // A map whose lists are all null or empty also counts as empty.
        if (libs == null || libs.size() == 0) {
            return true;
        }
        int count = 0;
        for (List<String> list : libs.values()) {
            if (list != null) {
                count += list.size();
            }
        }
        return count == 0;
    }

    /**
     * @return true if the array contains the given value
     */
    public static boolean arrayContains(String[] src, String abi) {
        // src must not be null, because the for-each loop would throw on it.
        for (String e : src) {
            if (TextUtils.equals(abi, e)) {
                return true;
            }
        }
        return false;
    }

    /* Picks the 32-bit ABI with the most libraries, and adds the 64-bit ABI
     * when it has at least as many libraries.
     */
    public static List<String> selectAbisForDevice(Map<String, List<String>> libs) {
        List<String> abis = new ArrayList<>();
        // number of libraries of the chosen 32-bit ABI
        int minNumLibraries = 0;
        if (isAbiMapEmpty(libs)) {
            return abis;
        }
        // The branch depends on AppProcess.isArm(): on ARM only ARM names are considered, and
        // otherwise only x86 names. For example, an x86-only map on ARM gives an empty list.
        boolean is64BitDevice = AppProcess.isArm();
        if (is64BitDevice) {
            List<String> oldArmLibs = libs.get("armeabi");
            List<String> newArmLibs = libs.get("armeabi-v7a");
            List<String> arm64Libs = libs.get("arm64-v8a");
            if (oldArmLibs != null && newArmLibs != null) {
                // Ties go to armeabi-v7a; for example, 3 armeabi libraries against 3 armeabi-v7a
                // libraries picks armeabi-v7a with a count of 3.
                if (oldArmLibs.size() <= newArmLibs.size()) {
                    abis.add("armeabi-v7a");
                    minNumLibraries = newArmLibs.size();
                } else {
                    abis.add("armeabi");
                    minNumLibraries = oldArmLibs.size();
                }
            } else if (oldArmLibs == null) {
                if (newArmLibs != null) {
                    abis.add("armeabi-v7a");
                    minNumLibraries = newArmLibs.size();
                }
            } else {
                abis.add("armeabi");
                minNumLibraries = oldArmLibs.size();
            }

            // The 64-bit ABI is added when no 32-bit one was chosen or when it has at least as
            // many libraries. For example, armeabi-v7a with 5 and arm64 with 4 gives only
            // armeabi-v7a, while arm64 with 5 gives both, with the 32-bit name first.
            if (arm64Libs != null && (minNumLibraries <= 0 || arm64Libs.size() >= minNumLibraries)) {
                abis.add("arm64-v8a");
            }
        } else {
            List<String> x86Libs = libs.get("x86");
            List<String> x64Libs = libs.get("x86_64");
            if (x86Libs != null) {
                abis.add("x86");
                minNumLibraries = x86Libs.size();
            }

            // Applies the same count rule as the ARM branch, comparing x86_64 against x86.
            if (x64Libs != null && (minNumLibraries <= 0 || x64Libs.size() >= minNumLibraries)) {
                abis.add("x86_64");
            }
        }
        return abis;
    }

}
