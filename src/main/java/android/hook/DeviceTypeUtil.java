/*
 * Classifies the device as television, watch or automotive, the first from the UI mode in the
 * resource configuration and the other two from declared system features.
 */
package android.hook;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;

public class DeviceTypeUtil {

    public static boolean isTelevision(Context context) {
        final int uiMode = context.getResources().getConfiguration().uiMode;
        // The mask keeps only the type bits, so a television in night mode still matches.
        return (uiMode & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    public static boolean isWatch(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_WATCH);
    }

    public static boolean isAutomotive(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_AUTOMOTIVE);
    }
}
