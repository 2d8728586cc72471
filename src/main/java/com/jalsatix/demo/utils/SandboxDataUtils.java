package com.jalsatix.demo.utils;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.hook.FileUtils;
import android.hook.LibraryPaths;
import android.hook.NativeLibUtils;

import com.jalsatix.virtual.core.SandboxEngine;
import com.jalsatix.virtual.core.api.VPackageManager;
import com.jalsatix.virtual.core.api.VStorageManager;
import com.jalsatix.virtual.models.InstalledAppInfo;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Copies from an older install of this app (package oldPkg) into this one. The older install's
 * engine is asked through its own service manager, "<oldPkg>.virtual.service_mgr". Its files lie
 * in its own data folder, laid out as this install's (LibraryPaths).
 */
public class SandboxDataUtils {

    private static VPackageManager getOldPackageManager(String oldPkg) {
        VPackageManager pm = new VPackageManager();
        pm.setRemoteAuthority(oldPkg + ".virtual.service_mgr");
        return pm;
    }

    /** This install's file as the older install has it: the same path under its data folder. */
    private static File inOldInstall(File file, String oldPkg) throws PackageManager.NameNotFoundException {
        File root = LibraryPaths.getRoot();
        String oldDataDir = SandboxEngine.get().getContext().getPackageManager().getApplicationInfo(oldPkg, 0).dataDir;
        return new File(new File(oldDataDir, root.getName()), file.getPath().substring(root.getPath().length()));
    }

    private static void copyFile(File src, File dst) throws IOException {
        if (src.isFile()) {
            Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Device info: the engine's own files in its system folder (fake location, wallpaper,
     * accounts, ...). The app list and the component states belong to the apps and come with
     * copyAllApps.
     */
    public static void copyEnvData(String oldPkg) throws Exception {
        File systemDir = LibraryPaths.getPackageListFile().getParentFile();
        File oldSystemDir = inOldInstall(systemDir, oldPkg);
        File[] files = oldSystemDir.listFiles();
        if (files == null) {
            throw new IOException("cannot read " + oldSystemDir);
        }
        String appList = LibraryPaths.getPackageListFile().getName();
        String componentStates = LibraryPaths.getComponentStateFile().getName();
        for (File file : files) {
            if (!file.getName().equals(appList) && !file.getName().equals(componentStates)) {
                copyFile(file, new File(systemDir, file.getName()));
            }
        }
    }

    /**
     * Every app of the older install, installed into this engine from the older install's APK,
     * with its data. The component states apply from this engine's next start.
     */
    public static void copyAllApps(String oldPkg) throws Exception {
        VPackageManager oldPm = getOldPackageManager(oldPkg);
        for (InstalledAppInfo info : oldPm.getInstalledInfoList(0)) {
            String apk = oldPm.getApplicationInfo(info.packageName, 0, 0).sourceDir;
            int result = VPackageManager.get().installPackage(apk, 0);
            if (result != PackageManager.INSTALL_SUCCEEDED) {
                throw new IOException("install " + info.packageName + " error:" + result);
            }
            copyAppData(oldPkg, info.packageName);
        }
        copyFile(inOldInstall(LibraryPaths.getComponentStateFile(), oldPkg), LibraryPaths.getComponentStateFile());
    }

    /** One app's data, for each user the older install has it for; false when it has none. */
    public static boolean copyAppData(String oldPkg, String pkg) throws Exception {
        int[] users = getOldPackageManager(oldPkg).getPackageInstalledUsers(pkg);
        for (int userId : users) {
            File dataDir = VStorageManager.get().getAppDataDir(pkg, userId);
            FileUtils.copyDir(inOldInstall(dataDir, oldPkg), dataDir);
            ApplicationInfo info = VPackageManager.get().getApplicationInfo(pkg, 0, userId);
            if (info != null) {
                NativeLibUtils.linkNativeLib(pkg, userId, info.nativeLibraryDir);
            }
        }
        return users.length > 0;
    }
}
