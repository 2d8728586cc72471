package android.hook;

/**
 * Mirror of android.ddm.DdmHandleAppName, the name the debugger shows.
 */
public class ProcessNameReflect {
    public static Class<?> TYPE = ReflectionHelper.bindClassByName(ProcessNameReflect.class, "android.ddm.DdmHandleAppName");
    @ParamTypes(a = {String.class, int.class})
    public static RefStaticMethod<Void> setAppName;
}
