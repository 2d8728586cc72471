/*
 * Holds one process-wide map from service name to binder, created lazily on the first getInstance
 * call. Adding, getting, removing and checking are plain map operations without any locking, and
 * adding a name that is already present replaces its binder.
 */
package android.hook;

import android.os.IBinder;

import androidx.collection.ArrayMap;

import java.util.Map;

public class ServiceRegistry {

    private static final Lazy<ServiceRegistry> sInstance = new Lazy<>(() -> new ServiceRegistry());
    private final Map<String, IBinder> services = new ArrayMap<>(10);

    private ServiceRegistry() {
    }

    public static ServiceRegistry getInstance() {
        return sInstance.get();
    }

    public IBinder removeService(String name) {
        return this.services.remove(name);
    }

    public void addService(String name, IBinder service) {
        this.services.put(name, service);
    }

    public IBinder getService(String name) {
        return this.services.get(name);
    }

    public boolean hasService(String name) {
        return this.services.containsKey(name);
    }
}
