/*
 * Binds ThreadedRenderer's static setupDiskCache(File), tagged SdkVersion 28, like the
 * HardwareRenderer handle tagged 23.
 */
package android.hook;

import java.io.File;

public class ThreadedRendererRef {
    public static Class<?> TYPE = ReflectionHelper.bindClassByName(ThreadedRendererRef.class, "android.view.ThreadedRenderer");
    @SdkVersion(a = 28)
    @ParamTypes(a = {File.class})
    public static RefStaticMethod<Void> setupDiskCache;
}
