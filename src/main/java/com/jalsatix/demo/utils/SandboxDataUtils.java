package com.jalsatix.demo.utils;

import android.hook.FileUtils;
import android.hook.LibraryPaths;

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
 * where this install keeps its own, under oldPkg's folder in place of this package's.
 */
public class SandboxDataUtils {

    private static VPackageManager getOldPackageManager(String oldPkg) {
        VPackageManager pm = new VPackageManager();
        pm.setRemoveAuthority(oldPkg + ".virtual.service_mgr");
        return pm;
    }

    /** This install's file as the older install has it. */
    private static File inOldInstall(File file, String oldPkg) {
        String hostPkg = SandboxEngine.getConfig().getHostPackageName();
        return new File(file.getPath().replace("/" + hostPkg + "/", "/" + oldPkg + "/"));
    }

    private static void copyFile(File src, File dst) throws IOException {
        if (src.isFile()) {
            Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Device info: the engine's own files at the top of its folder. The app list and the component
     * states belong to the apps and come with copyAllApps.
     */
    public static void copyEnvData(String oldPkg) throws IOException {
        File root = LibraryPaths.getRoot();
        File[] files = inOldInstall(root, oldPkg).listFiles();
        if (files == null) {
            throw new IOException("cannot read " + inOldInstall(root, oldPkg));
        }
        String appList = LibraryPaths.getPackageListFile().getName();
        String componentStates = LibraryPaths.getComponentStateFile().getName();
        for (File file : files) {
            if (!file.getName().equals(appList) && !file.getName().equals(componentStates)) {
                copyFile(file, new File(root, file.getName()));
            }
        }
    }

    /** Every app of the older install with its data; this engine loads them at its next start. */
    public static void copyAllApps(String oldPkg) throws IOException {
        for (InstalledAppInfo info : getOldPackageManager(oldPkg).getInstalledInfoList(0)) {
            File oldDir = new File(info.installedDir);
            FileUtils.copyDir(oldDir, new File(LibraryPaths.getAppInstallDir(), oldDir.getName()));
            copyAppData(oldPkg, info.packageName);
        }
        copyFile(inOldInstall(LibraryPaths.getPackageListFile(), oldPkg), LibraryPaths.getPackageListFile());
        copyFile(inOldInstall(LibraryPaths.getComponentStateFile(), oldPkg), LibraryPaths.getComponentStateFile());
    }

    /** One app's data, for each user the older install has it for; false when it has none. */
    public static boolean copyAppData(String oldPkg, String pkg) {
        int[] users = getOldPackageManager(oldPkg).getPackageInstalledUsers(pkg);
        for (int userId : users) {
            File dataDir = VStorageManager.get().getAppDataDir(pkg, userId);
            FileUtils.copyDir(inOldInstall(dataDir, oldPkg), dataDir);
        }
        return users.length > 0;
    }
}
