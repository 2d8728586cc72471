/*
 * Replaces the main thread's Instrumentation with an InstrumentationProxy and keeps it in place.
 * The constructor captures the underlying base Instrumentation once. inject() builds a proxy
 * around whatever is currently installed plus that base, and writes it back into the main thread's
 * field. isBad() reports whether the field still holds this hook's proxy. resetHooks() re-injects
 * this hook and HandlerCallbackInjector through ComponentRegistry, and getInstrumentation()
 * injects lazily on first use.
 */
package android.hook;

import android.app.Instrumentation;

import com.jalsatix.virtual.core.SandboxEngine;
import com.jalsatix.virtual.tool.utils.SLog;

public final class ActivityThreadHook implements Injectable {
    private static final String TAG = "IIP_ActivityThread";
    /**
     * Lazy singleton; the constructor reads the main thread's field, so the first getInstance()
     * needs SandboxEngine.mainThread() to be usable and throws if the field is null.
     */
    private static final Lazy<ActivityThreadHook> sInstance = new Lazy<>(() -> new ActivityThreadHook());
    /**
     * Proxy installed by the latest inject(), null until then; compared by identity with the live
     * field to tell whether something else has replaced it.
     */
    private HookInstrumentation proxyInstrumentation;
    private final Instrumentation baseInstrumentation;

    private ActivityThreadHook() {
        Instrumentation instrumentation = ActivityThreadFields.mInstrumentation.get(SandboxEngine.mainThread());
        if (instrumentation == null) {
            throw new RuntimeException("mInstrumentation is null");
        }
        // Only one level of InstrumentationWrapper is unwrapped, so the stored base is the
        // instance inside the wrapper rather than the wrapper itself.
        Instrumentation base = AidlUtils.isInstanceOf(InstrumentationWrapper.class, instrumentation) ? ((InstrumentationWrapper) instrumentation).getBase() : instrumentation;
        // A subclass of Instrumentation is only logged, not rejected; it is still used as the
        // base.
        if (base.getClass() != Instrumentation.class) {
            SLog.w(TAG, "mInstrumentation is not Instrumentation");
        }
        this.baseInstrumentation = base;
    }

    private static boolean isProxyInstrumentation(Instrumentation instrumentation) {
        return instrumentation instanceof InstrumentationProxy;
    }

    public static ActivityThreadHook getInstance() {
        return sInstance.get();
    }

    public static void resetHooks() {
        ComponentRegistry.getInstance().injectHook(HandlerCallbackInjector.class);
        ComponentRegistry.getInstance().injectHook(ActivityThreadHook.class);
    }

    public Instrumentation getInstrumentation() {
        if (this.proxyInstrumentation == null) {
            inject();
        }
        return this.proxyInstrumentation;
    }

    @Override
    public void inject() {
        Instrumentation instrumentation = ActivityThreadFields.mInstrumentation.get(SandboxEngine.mainThread());
        // Re-injects when the field is null or holds anything other than our proxy; if our proxy
        // is still the installed instance nothing changes.
        if (instrumentation == null || instrumentation != this.proxyInstrumentation) {
            HookInstrumentation hookInstrumentation = this.proxyInstrumentation;
            if (hookInstrumentation != null) {
                // An earlier proxy exists but is no longer installed, so it is disabled to make
                // its extra behaviour stop, and InstanceSwapper is given the base and a predicate
                // that matches InstrumentationProxy instances.
                hookInstrumentation.disable();
                InstanceSwapper.swap(Instrumentation.class, instrumentation, this.baseInstrumentation, candidate -> isProxyInstrumentation(candidate));
            }
            // The new proxy wraps whatever is currently installed, so a wrapper placed on top of
            // an older proxy stays in the call chain.
            this.proxyInstrumentation = new InstrumentationProxy(instrumentation, this.baseInstrumentation);
            ActivityThreadFields.mInstrumentation.set(SandboxEngine.mainThread(), this.proxyInstrumentation);
            SLog.v(TAG, "replace instrumentation success, old=%s", instrumentation);
            return;
        }
        SLog.v(TAG, "skip replace instrumentation");
    }

    @Override
    public boolean isBad() {
        // Also returns true when no proxy was ever made but the field is set, since the installed
        // instance then never equals the null proxy.
        Instrumentation instrumentation = ActivityThreadFields.mInstrumentation.get(SandboxEngine.mainThread());
        if (instrumentation == null) {
            SLog.v(TAG, "Instrumentation is null");
            return true;
        } else if (instrumentation == this.proxyInstrumentation) {
            SLog.v(TAG, "Instrumentation is owner");
            return false;
        } else {
            return true;
        }
    }
}
