package android.hook;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageParser;

import com.jalsatix.virtual.tool.compat.UserHandleCompat;

import java.io.File;

/**
 * Turns an APK into a PackageRecord, and lays a package's settings onto its record.
 */
class PackageLoader {

    /**
     * Parses the APK with its components and collects its certificates. Throws when the file is
     * no package or its signatures cannot be read.
     */
    static PackageRecord parse(File file) throws Throwable {
        PackageParser parser = PackageParserHelper.newParser(file);
        PackageParser.Package pkg = PackageParserHelper.parsePackage(parser, file, 0);
        PackageParserHelper.collectCertificates(parser, pkg, 0);
        PackageRecord record = new PackageRecord();
        record.pkg = pkg;
        record.packageName = pkg.packageName;
        record.sharedUserId = pkg.mSharedUserId;
        record.applicationInfo = pkg.applicationInfo;
        record.signingInfo = PackageParserHelper.getPackageSigningInfo(pkg);
        record.signatures = PackageParserHelper.getSignatures(PackageParserHelper.getSigningDetails(pkg));
        return record;
    }

    /**
     * The record's application info takes the installed paths, the native library choice and the
     * app id (as the uid of user 0) from the settings.
     */
    static void attachSettings(PackageSettings settings, PackageRecord record) {
        ApplicationInfo info = record.applicationInfo;
        info.uid = UserHandleCompat.getUid(0, settings.appId);
        info.sourceDir = settings.apkPath;
        info.publicSourceDir = settings.apkPath;
        info.nativeLibraryDir = settings.libPath;
        info.primaryCpuAbi = settings.primaryCpuAbi;
        info.dataDir = LibraryPaths.getAppDataDir(0, settings.packageName).getPath();
        record.pkg.baseCodePath = settings.apkPath;
    }
}
