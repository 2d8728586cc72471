/*
 * Binds a reflective handle to AndroidFuture's static completedFuture, which takes one Object
 * argument.
 */
package android.hook;

public class AndroidFutureRef {
    public static Class<?> TYPE = ReflectionHelper.bindClassByName(AndroidFutureRef.class, "com.android.internal.infra.AndroidFuture");
    @ParamTypes(a = {Object.class})
    public static RefStaticMethod<Object> completedFuture;
}
