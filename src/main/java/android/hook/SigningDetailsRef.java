/*
 * Constructor handles for the hidden SigningDetails class, bound by name. Each of the three
 * variants takes the Signature array and int first, then fewer extra arguments than the one
 * before.
 */
package android.hook;

/**
 * Mirror of android.content.pm.SigningDetails' constructors (from T).
 */
public class SigningDetailsRef {
    public static Class<?> TYPE = ReflectionHelper.bindClassByName(SigningDetailsRef.class, "android.content.pm.SigningDetails");
    /**
     * Array parameters are named in JVM descriptor form, [L...;, which is how Class.forName spells
     * array types.
     */
    @ParamClassNames(a = {"[Landroid.content.pm.Signature;", "int", "android.util.ArraySet", "[Landroid.content.pm.Signature;"})
    public static RefConstructor<Object> cotr1;
    @ParamClassNames(a = {"[Landroid.content.pm.Signature;", "int", "[Landroid.content.pm.Signature;"})
    public static RefConstructor<Object> cotr2;
    @ParamClassNames(a = {"[Landroid.content.pm.Signature;", "int"})
    public static RefConstructor<Object> cotr3;
}
