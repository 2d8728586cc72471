package android.hook;

/**
 * Mirror of android.app.ResultInfo's (who, requestCode, resultCode, data) constructor.
 */
public class ResultCtorRefs {
    public static Class<?> TYPE = ReflectionHelper.bindClassByName(ResultCtorRefs.class, "android.app.ResultInfo");
    @ParamClassNames(a = {"java.lang.String", "int", "int", "android.content.Intent"})
    public static RefConstructor<Object> ctor;
}
