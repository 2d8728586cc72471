/*
 * An AppIcon that also carries the app's icon and version name; create builds one from a
 * PackageInfo through the context's PackageManager.
 */
package com.jalsatix.demo.models;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

/** An app row with its icon and version. */
public class AppLaunchIcon extends AppIcon {
    private final Drawable icon;
    private final String versionName;

    public AppLaunchIcon(CharSequence label, String packageName, int userId, Drawable icon, String versionName) {
        super(label, packageName, userId);
        this.icon = icon;
        this.versionName = versionName;
    }

    /** Label and icon are read from the package's own apk (applicationInfo.sourceDir). */
    public static AppLaunchIcon create(Context context, PackageInfo packageInfo, int userId) {
        PackageManager pm = context.getPackageManager();
        // packageInfo must carry its applicationInfo, or loadLabel below throws a
        // NullPointerException.
        ApplicationInfo appInfo = packageInfo.applicationInfo;
        // versionName is stored as given and may be null when the package declares none.
        return new AppLaunchIcon(appInfo.loadLabel(pm), packageInfo.packageName, userId, appInfo.loadIcon(pm), packageInfo.versionName);
    }

    public Drawable getIcon() {
        return icon;
    }

    public String getVersionName() {
        return versionName;
    }
}
