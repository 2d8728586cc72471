package android.hook;

import android.content.pm.IPackageManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.ServiceManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowActivityThread;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.Map;

/**
 * Test host fix: Android's ServiceManager.getService answers from its sCache first, where a
 * hook's inject puts its proxy binder; Robolectric's shadow skips that cache. This one reads it
 * first, as Android does, and falls back to Robolectric's services. Android's process starts with
 * the system's package service, "package", in that cache; here Robolectric's package manager
 * (its ActivityThread's) is that service.
 */
@Implements(value = ServiceManager.class, isInAndroidSdk = false)
public class ShadowServiceCache extends ShadowServiceManager {
    @Implementation
    protected static IBinder getService(String name) {
        IBinder cached = cache().get(name);
        if (cached == null && name.equals("package")) {
            Binder binder = new Binder();
            Object system = ShadowActivityThread.getPackageManager();
            binder.attachInterface((IInterface) Proxy.newProxyInstance(IPackageManager.class.getClassLoader(), new Class[]{IPackageManager.class},
                    (proxy, method, args) -> method.getName().equals("asBinder") ? binder : method.invoke(system, args)), "android.content.pm.IPackageManager");
            cache().put(name, cached = binder);
        }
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
