/*
 * Binds static methods getCurrentInstructionSet, getRuntime and is64BitAbi(String). It also binds
 * the instance methods is64Bit, isJavaDebuggable and setTargetSdkVersion(int), which are called on
 * the VMRuntime object that getRuntime returns.
 */
package android.hook;

public class VMRuntimeRef {
    public static Class<?> TYPE = ReflectionHelper.bindClassByName(VMRuntimeRef.class, "dalvik.system.VMRuntime");
    public static RefStaticMethod<String> getCurrentInstructionSet;
    public static RefStaticMethod<Object> getRuntime;
    @ParamTypes(a = {String.class})
    public static RefStaticMethod<Boolean> is64BitAbi;
    public static RefMethod<Boolean> is64Bit;
    public static RefMethod<Boolean> isJavaDebuggable;
    @ParamTypes(a = {int.class})
    public static RefMethod<Void> setTargetSdkVersion;
}
