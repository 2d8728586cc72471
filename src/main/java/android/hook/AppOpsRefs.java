/*
 * Gives reflective access to AppOpsManager's Context, its instance and static service interfaces,
 * and its static opToPermission method.
 */
package android.hook;

import android.app.AppOpsManager;
import android.content.Context;
import android.os.IInterface;

/**
 * Mirror of android.app.AppOpsManager.
 */
public class AppOpsRefs {
    public static Class<?> TYPE = ReflectionHelper.bindClass(AppOpsRefs.class, AppOpsManager.class);
    public static RefField<Context> mContext;
    public static RefField<IInterface> mService;
    public static RefStaticField<IInterface> sService;
    /**
     * The single int entry pins down the opToPermission overload that takes an int op.
     */
    @ParamTypes(a = {int.class})
    public static RefStaticMethod<String> opToPermission;
}
