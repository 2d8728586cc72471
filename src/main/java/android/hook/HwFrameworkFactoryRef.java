/*
 * Binds the static getHwApiCacheManagerEx accessor of android.common.HwFrameworkFactory for
 * reflective calls.
 */
package android.hook;

public class HwFrameworkFactoryRef {
    public static Class<?> TYPE = ReflectionHelper.bindClassByName(HwFrameworkFactoryRef.class, "android.common.HwFrameworkFactory");
    public static RefStaticMethod<Object> getHwApiCacheManagerEx;
}
