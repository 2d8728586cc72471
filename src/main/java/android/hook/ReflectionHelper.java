/*
 * Fills the static handle fields of reference classes with reflective accessors bound to a real
 * platform class. BINDERS maps each supported handle type to a factory. bindClass walks the
 * reference class's public fields and assigns a new handle to every static one whose declared type
 * has a factory. bindClassByName first loads the real class by name; if loading fails it returns
 * null and binds nothing. Reference classes call these from their TYPE initializers, so binding
 * happens once per class initialization.
 */
package android.hook;

import com.jalsatix.virtual.core.AppProcess;
import com.jalsatix.virtual.core.SandboxEngine;
import com.jalsatix.virtual.tool.utils.SLog;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;

public final class ReflectionHelper {
    private static final String TAG = "RefClass";
    /**
     * Keyed by exact class: lookup uses a field's declared type, so a subclass of a handle type
     * finds no factory and its field stays unset.
     */
    private static final HashMap<Class<?>, FieldFactory> BINDERS = new HashMap<>();

    static {
        try {
            BINDERS.put(BooleanField.class, BooleanField::new);
            BINDERS.put(DoubleField.class, DoubleField::new);
            BINDERS.put(FloatField.class, FloatField::new);
            BINDERS.put(IntField.class, IntField::new);
            BINDERS.put(LongField.class, LongField::new);
            BINDERS.put(RefField.class, RefField::new);
            BINDERS.put(IntStaticField.class, IntStaticField::new);
            BINDERS.put(RefStaticField.class, RefStaticField::new);
            BINDERS.put(RefConstructor.class, RefConstructor::new);
            BINDERS.put(RefMethod.class, RefMethod::new);
            BINDERS.put(RefStaticMethod.class, RefStaticMethod::new);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Bind class reference
     *
     * @param inner    Reference class
     * @param physical Physical class
     * @return Physical class
     */
    public static Class<?> bindClass(Class<?> inner, Class<?> physical) {
        // When the engine has started in an app process whose package the config marks for hook
        // reload, enableHideAPI runs before any field of this call is bound. This happens on every
        // matching call.
        if (SandboxEngine.get().isStartup()
                && SandboxEngine.get().isAppProcess() &&
                SandboxEngine.getConfig().needReloadHook(AppProcess.getAppPackage())) {
            SandboxEngine.getConfig().enableHideAPI(SandboxEngine.get().getContext());
        }

        if (SLog.OPEN_LOG) {
            String innerName = inner.getName();
            // Debug-only naming check. A hide. reference class whose name is not "hide." plus the
            // real class name warns unless it has the rom, _internal or _Hide markers. For
            // example, hide.android.view.View bound to android.view.View passes, while hide.Foo
            // bound to it warns.
            if (innerName.startsWith("hide.")
                    && !innerName.startsWith("hide.rom")
                    && !innerName.contains("_internal")
                    && !innerName.contains("_Hide")
                    && !innerName.equals("hide." + physical.getName())) {
                SLog.w(TAG, "class name[%s] maybe is bad, real=%s", innerName, physical.getName());
            }
        }

        // getFields returns public fields only, including inherited ones, so non-public handle
        // fields are never bound.
        Field[] fields = inner.getFields();
        for (Field field : fields) {
            try {
                int modifiers = field.getModifiers();
                // Instance fields are skipped, since field.set(null, ...) can only assign a static
                // field.
                if (Modifier.isStatic(modifiers)) {
                    Class<?> fieldCls = field.getType();
                    // Fields whose type has no factory, such as Class<?> TYPE or int constants,
                    // are left as they are.
                    FieldFactory factory = BINDERS.get(fieldCls);
                    if (factory != null) {
                        // The factory may throw when the member does not exist on this platform.
                        // The catch below swallows that, so only this handle stays null while the
                        // remaining fields still bind.
                        Object newValue = factory.create(physical, field);
                        field.set(null, newValue);
                    }
                }
            } catch (Throwable ignored) {
            }
        }
        // Returns the physical class unchanged so a caller can assign it to TYPE in one
        // expression.
        return physical;
    }

    public static Class<?> bindClassByName(Class<?> inner, String name) {
        Class<?> cls;
        try {
            cls = Class.forName(name);
            if (cls == null) {
                SLog.w(TAG, "not found class:%s", name);
                return null;
            }
            return bindClass(inner, cls);
        } catch (Exception e) {
            SLog.v(TAG, "not found class:%s", name);
            return null;
        }
    }


    /**
     * Receives the real class and the reference field being filled, and may throw when the
     * matching member is missing.
     */
    interface FieldFactory {
        Object create(Class<?> cls, Field field) throws NoSuchFieldException, NoSuchMethodException;
    }


}
