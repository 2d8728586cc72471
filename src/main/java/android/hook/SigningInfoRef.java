package android.hook;

import android.content.pm.SigningInfo;

/**
 * Mirror of android.content.pm.SigningInfo's constructors: from PackageParser$SigningDetails before
 * T, from SigningDetails from T.
 */
public class SigningInfoRef {
    public static Class<?> TYPE = ReflectionHelper.bindClass(SigningInfoRef.class, SigningInfo.class);
    @ParamClassNames(a = {"android.content.pm.PackageParser$SigningDetails"})
    public static RefConstructor<SigningInfo> ctor;
    @ParamClassNames(a = {"android.content.pm.SigningDetails"})
    public static RefConstructor<SigningInfo> ctorT;
}
