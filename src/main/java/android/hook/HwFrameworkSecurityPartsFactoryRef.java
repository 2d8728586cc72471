/*
 * Binds the constructor, the static getInstance accessor and the static mFactory field of
 * HwFrameworkSecurityPartsFactory. All stay null when that class cannot be loaded.
 */
package android.hook;

public class HwFrameworkSecurityPartsFactoryRef {
    public static Class<?> TYPE = ReflectionHelper.bindClassByName(HwFrameworkSecurityPartsFactoryRef.class, "android.common.HwFrameworkSecurityPartsFactory");
    public static RefConstructor<Object> ctor;
    public static RefStaticMethod<Object> getInstance;
    public static RefStaticField<Object> mFactory;
}
