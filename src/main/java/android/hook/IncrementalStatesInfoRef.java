package android.hook;

/**
 * Mirror of android.content.pm.IncrementalStatesInfo's (isLoading, progress) constructor of S and T.
 */
public class IncrementalStatesInfoRef {
    public static Class<?> TYPE = ReflectionHelper.bindClassByName(IncrementalStatesInfoRef.class, "android.content.pm.IncrementalStatesInfo");
    @ParamTypes(a = {boolean.class, float.class})
    public static RefConstructor<Object> ctor;
    /** The (isLoading, progress, loadingCompletedTime) form from U. */
    @ParamTypes(a = {boolean.class, float.class, long.class})
    public static RefConstructor<Object> ctorU;
}
