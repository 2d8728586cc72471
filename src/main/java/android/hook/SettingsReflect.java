/*
 * Reflection handles for the hidden SystemProperties static getters. Each is bound by its exact
 * parameter types, which keeps the one-argument and two-argument get overloads distinct.
 */
package android.hook;

/**
 * Mirror of android.os.SystemProperties; get2 is the get(key, default) overload.
 */
public class SettingsReflect {
    public static Class<?> TYPE = ReflectionHelper.bindClassByName(SettingsReflect.class, "android.os.SystemProperties");
    @ParamTypes(a = {String.class})
    public static RefStaticMethod<String> get;
    @Name(a = "get")
    @ParamTypes(a = {String.class, String.class})
    public static RefStaticMethod<String> get2;
    /**
     * getInt takes a key and the int to return when the property is unset.
     */
    @ParamTypes(a = {String.class, int.class})
    public static RefStaticMethod<Integer> getInt;
}
