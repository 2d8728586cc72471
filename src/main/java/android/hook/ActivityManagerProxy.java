/*
 * Wraps an activity-manager binder interface in a dynamic proxy whose hooked methods answer with
 * the virtual caller's package and uid in place of the host's. Each distinct underlying binder
 * gets one cached ActivityManagerProxy, which is built and given its hooks on first wrap and
 * reused afterwards. inject additionally writes null into the system singleton's instance fields.
 */
package android.hook;

import android.os.IBinder;
import android.os.IInterface;
import android.text.TextUtils;

import com.jalsatix.virtual.core.api.VActivityManager;
import com.jalsatix.virtual.core.api.VPackageManager;

import java.util.concurrent.ConcurrentHashMap;

public class ActivityManagerProxy extends BinderInterfaceProxy {

    /**
     * Keyed by the binder rather than by the interface object, so two interface wrappers over the
     * same binder share one proxy.
     */
    private static final ConcurrentHashMap<IBinder, ActivityManagerProxy> instances = new ConcurrentHashMap<>();

    public static IInterface wrap(IInterface am) {
        if (am == null) {
            return null;
        }
        IBinder binder = am.asBinder();
        ActivityManagerProxy hook = instances.get(binder);
        if (hook == null) {
            hook = new ActivityManagerProxy(am);
            // initMethods runs before the put, so a proxy found in the cache already has its hooks
            // registered.
            hook.initMethods();
            instances.put(binder, hook);
        }
        return hook.getProxyInterface();
    }

    public ActivityManagerProxy(IInterface baseObject) {
        super(baseObject, null);
    }

    /**
     * args[0] is taken as the activity token, which the virtual activity manager maps to a calling
     * package. That package's uid under the current app user id is returned when positive. An
     * empty package, or a uid of zero or below, falls back to the app's own uid.
     */
    public static final MethodInvoker callingUidProxy = (object, method, args) -> {
        IBinder binder = (IBinder) args[0];
        String pkg = VActivityManager.get().getCallingPackage(binder);
        if (!TextUtils.isEmpty(pkg)) {
            int uid = VPackageManager.get().getPackageUid(pkg, getAppUserId());
            if (uid > 0) {
                return uid;
            }
        }
        return getAppUid();
    };

    @Override
    protected void registerHooks() {
        add("getCallingActivity", ActivityHooks.getCallingActivity);
        add("getCallingPackage", ActivityHooks.getCallingPackage);
        add("getLaunchedFromUid", callingUidProxy);
        add("getLaunchedFromPackage", ActivityHooks.getCallingPackage);
        add("finishActivity", ActivityHooks.finishActivity);
        add("finishActivityAffinity", ActivityHooks.finishActivityAffinity);
        add("overridePendingTransition", ActivityHooks.overridePendingTransition);
        add("setRequestedOrientation", ActivityHooks.setRequestedOrientation);
        add("activityResumed", ActivityHooks.activityResumed);
        add("activityDestroyed", ActivityHooks.activityDestroyed);
    }

    @Override
    public void inject() throws Throwable {
        super.inject();
        // Each block is guarded because either reflective handle can be null, and a null singleton
        // object is skipped rather than written into.
        if (SingletonHolder.INTERFACE_SINGLETON != null) {
            Object instance = SingletonHolder.INTERFACE_SINGLETON.get();
            if (instance != null) {
                SingletonRef.mInstance.set(instance, null);
            }
        }
        if (SingletonHolder.Known.mKnownInstance != null) {
            // The singleton is read again through supplyOrDefault with a null default, so this
            // block does nothing when no singleton object is available.
            Object instance = AidlUtils.supplyOrDefault(SingletonHolder.INTERFACE_SINGLETON, null);
            if (instance != null) {
                SingletonHolder.Known.mKnownInstance.set(instance, null);
            }
        }
    }
}
