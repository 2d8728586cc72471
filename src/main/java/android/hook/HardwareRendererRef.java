/*
 * Binds HardwareRenderer's static setupDiskCache(File), tagged SdkVersion 23, so callers can
 * invoke it reflectively.
 */
package android.hook;

import java.io.File;

public class HardwareRendererRef {
    public static Class<?> TYPE = ReflectionHelper.bindClassByName(HardwareRendererRef.class, "android.view.HardwareRenderer");
    @SdkVersion(a = 23)
    @ParamTypes(a = {File.class})
    public static RefStaticMethod<Void> setupDiskCache;
}
