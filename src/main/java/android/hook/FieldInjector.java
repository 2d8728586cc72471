package android.hook;

import android.app.Activity;
import android.content.AttributionSource;
import android.content.Context;
import android.content.ContextWrapper;

import com.jalsatix.virtual.core.SandboxEngine;
import com.jalsatix.virtual.tool.compat.BuildCompat;
import com.jalsatix.virtual.tool.utils.SLog;

import java.lang.reflect.Field;

/**
 * Gives a system-service manager a context that names the host as the op package, so the calls it
 * makes carry the identity the system knows for this process.
 */
public class FieldInjector {
    private static final String TAG = "FieldInjector";

    private FieldInjector() {
    }

    /**
     * Replaces the context held in the named field of target. With alsoPackageName the wrapper
     * answers getPackageName with the host package too. A null target, a missing field or a
     * context that is already wrapped leaves target as it is.
     */
    public static void inject(Object target, String fieldName, boolean alsoPackageName) {
        if (target == null) return;
        try {
            Field field = findField(target.getClass(), fieldName);
            field.setAccessible(true);
            Object context = field.get(target);
            if (context instanceof Context && !(context instanceof HostPackageContext)) {
                field.set(target, new HostPackageContext((Context) context, alsoPackageName));
            }
        } catch (Throwable e) {
            SLog.w(TAG, "inject %s.%s failed: %s", target.getClass().getName(), fieldName, e);
        }
    }

    /**
     * Same as inject by name, through the mirror field when it is bound.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static void inject(Object target, RefField field, String fieldName, boolean alsoPackageName) {
        if (target == null) return;
        if (field == null) {
            inject(target, fieldName, alsoPackageName);
            return;
        }
        Object context = field.get(target);
        if (context instanceof Context && !(context instanceof HostPackageContext)) {
            field.set(target, new HostPackageContext((Context) context, alsoPackageName));
        }
    }

    /**
     * The same for an activity of a guest app that the config runs with the real op package: its
     * base context.
     */
    public static void injectActivity(Activity activity) {
        if (activity != null && SandboxEngine.getConfig().isUseRealOpPackage(activity.getPackageName())) {
            inject(activity, "mBase", false);
        }
    }

    private static Field findField(Class<?> clazz, String name) throws NoSuchFieldException {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            try {
                return c.getDeclaredField(name);
            } catch (NoSuchFieldException ignored) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    static final class HostPackageContext extends ContextWrapper {
        private final boolean alsoPackageName;

        HostPackageContext(Context base, boolean alsoPackageName) {
            super(base);
            this.alsoPackageName = alsoPackageName;
        }

        @Override
        public String getOpPackageName() {
            return SandboxEngine.get().getCurrentPackage();
        }

        @Override
        public String getPackageName() {
            return alsoPackageName ? SandboxEngine.get().getCurrentPackage() : super.getPackageName();
        }

        @Override
        public AttributionSource getAttributionSource() {
            AttributionSource source = super.getAttributionSource();
            if (!BuildCompat.isS()) return source;
            return SandboxAttributionSources.obtainAttributionSource(source, SandboxEngine.get().getCurrentPackage(),
                SandboxEngine.get().myUid(), android.os.Process.myPid(), false);
        }
    }
}
