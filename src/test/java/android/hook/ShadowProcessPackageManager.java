package android.hook;

import android.app.ActivityThread;
import android.app.ApplicationPackageManager;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.RemoteException;
import android.os.UserHandle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

/**
 * Test host fix: Android's package manager asks the process's IPackageManager
 * (ActivityThread.getPackageManager) for every package; Robolectric's answers from its own store.
 * This one asks the process's IPackageManager for a package the store does not know (unless that
 * IPackageManager is asking back, as Robolectric's own does).
 */
@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class ShadowProcessPackageManager extends ShadowApplicationPackageManager {
    private static boolean asking;

    @Implementation
    protected ApplicationInfo getApplicationInfo(String packageName, int flags) throws PackageManager.NameNotFoundException {
        try {
            return super.getApplicationInfo(packageName, flags);
        } catch (PackageManager.NameNotFoundException e) {
            ApplicationInfo info = null;
            if (!asking) {
                asking = true;
                try {
                    info = ActivityThread.getPackageManager().getApplicationInfo(packageName, flags, UserHandle.myUserId());
                } catch (RemoteException ignored) {
                } finally {
                    asking = false;
                }
            }
            if (info == null) {
                throw e;
            }
            return info;
        }
    }
}
