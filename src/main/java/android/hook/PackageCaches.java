/*
 * Holds reflective handles for PackageManager's two static cache-disabling methods and, in a
 * nested holder, for the component name, state and flags fields of ComponentEnabledSetting.
 */
package android.hook;

import android.content.ComponentName;
import android.content.pm.PackageManager;

/**
 * Mirror of android.content.pm.PackageManager's cache switches and its ComponentEnabledSetting.
 */
public class PackageCaches {
    public static Class<?> TYPE = ReflectionHelper.bindClass(PackageCaches.class, PackageManager.class);
    public static RefStaticMethod<Void> disablePackageInfoCache;
    public static RefStaticMethod<Void> disableApplicationInfoCache;

    public static class ComponentSettingRef {
        /**
         * The "$" form is the binary name of the nested class, and a lookup by name string needs
         * that form.
         */
        public static Class<?> TYPE = ReflectionHelper.bindClassByName(ComponentSettingRef.class, "android.content.pm.PackageManager$ComponentEnabledSetting");
        public static RefField<ComponentName> mComponentName;
        public static RefField<Integer> mEnabledState;
        public static RefField<Integer> mEnabledFlags;
    }
}
