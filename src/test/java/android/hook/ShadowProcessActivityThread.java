package android.hook;

import android.app.ActivityThread;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityThread;
import org.robolectric.util.ReflectionHelpers;

/**
 * Test host fix: Android's ActivityThread.getPackageManager hands out the process's
 * IPackageManager from sPackageManager, where a guest process's PackageManagerHook puts itself;
 * Robolectric's hands out its own each time. This one reads sPackageManager first, as Android does.
 */
@Implements(value = ActivityThread.class, isInAndroidSdk = false)
public class ShadowProcessActivityThread extends ShadowActivityThread {
    @Implementation
    public static Object getPackageManager() {
        Object packageManager = ReflectionHelpers.getStaticField(ActivityThread.class, "sPackageManager");
        return packageManager != null ? packageManager : ShadowActivityThread.getPackageManager();
    }
}
