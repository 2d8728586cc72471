package android.hook;

import android.os.IBinder;
import android.os.ServiceManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

/**
 * Test host fix: Android's ServiceManager.getService answers from its sCache first, where a
 * hook's inject puts its proxy binder; Robolectric's shadow skips that cache. This one reads it
 * first, as Android does, and falls back to Robolectric's services.
 */
@Implements(value = ServiceManager.class, isInAndroidSdk = false)
public class ShadowServiceCache extends ShadowServiceManager {
    @Implementation
    protected static IBinder getService(String name) {
        IBinder cached = cache().get(name);
        return cached != null ? cached : ShadowServiceManager.getService(name);
    }

    @Resetter
    public static void reset() {
        ShadowServiceManager.reset();
        cache().clear();
    }

    private static Map<String, IBinder> cache() {
        return ReflectionHelpers.getStaticField(ServiceManager.class, "sCache");
    }
}
