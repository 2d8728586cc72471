/*
 * Declares one reflective handle for each execStartActivity overload of Instrumentation, so a
 * caller can pick the overload that fits the arguments it holds. Each field's @ParamClassNames
 * lists that overload's parameter types by class name, in order. @Name gives the shared method
 * name, because the field names differ from it. All seven overloads begin with the same three
 * parameters (Context and two IBinder). They differ only in the fourth parameter's type and in
 * whether Bundle and UserHandle follow the int.
 */
package android.hook;

import android.app.Instrumentation;

/**
 * Mirror of android.app.Instrumentation's execStartActivity overloads. The suffix names the target
 * (Activity, Fragment or String who) and the tail of the parameters (Intent, int request code,
 * Bundle options, UserHandle).
 */
public class ActivityMethods {
    public static Class<?> TYPE = ReflectionHelper.bindClass(ActivityMethods.class, Instrumentation.class);
    @Name(a = "execStartActivity")
    @ParamClassNames(a = {"android.content.Context", "android.os.IBinder", "android.os.IBinder", "android.app.Activity", "android.content.Intent", "int"})
    public static RefMethod<Instrumentation.ActivityResult> execStartActivity_A_I_i;
    @Name(a = "execStartActivity")
    @ParamClassNames(a = {"android.content.Context", "android.os.IBinder", "android.os.IBinder", "android.app.Activity", "android.content.Intent", "int", "android.os.Bundle"})
    public static RefMethod<Instrumentation.ActivityResult> execStartActivity_A_I_i_B;
    @Name(a = "execStartActivity")
    @ParamClassNames(a = {"android.content.Context", "android.os.IBinder", "android.os.IBinder", "android.app.Activity", "android.content.Intent", "int", "android.os.Bundle", "android.os.UserHandle"})
    public static RefMethod<Instrumentation.ActivityResult> execStartActivity_A_I_i_B_U;
    /**
     * Same parameter list as execStartActivity_A_I_i except that the fourth entry is
     * android.app.Fragment, and only that entry tells the two overloads apart.
     */
    @Name(a = "execStartActivity")
    @ParamClassNames(a = {"android.content.Context", "android.os.IBinder", "android.os.IBinder", "android.app.Fragment", "android.content.Intent", "int"})
    public static RefMethod<Instrumentation.ActivityResult> execStartActivity_F_I_i;
    @Name(a = "execStartActivity")
    @ParamClassNames(a = {"android.content.Context", "android.os.IBinder", "android.os.IBinder", "android.app.Fragment", "android.content.Intent", "int", "android.os.Bundle"})
    public static RefMethod<Instrumentation.ActivityResult> execStartActivity_F_I_i_B;
    /**
     * Both String overloads declared here take a Bundle after the int; one of them also ends in
     * UserHandle.
     */
    @Name(a = "execStartActivity")
    @ParamClassNames(a = {"android.content.Context", "android.os.IBinder", "android.os.IBinder", "java.lang.String", "android.content.Intent", "int", "android.os.Bundle"})
    public static RefMethod<Instrumentation.ActivityResult> execStartActivity_S_I_i_B;
    @Name(a = "execStartActivity")
    @ParamClassNames(a = {"android.content.Context", "android.os.IBinder", "android.os.IBinder", "java.lang.String", "android.content.Intent", "int", "android.os.Bundle", "android.os.UserHandle"})
    public static RefMethod<Instrumentation.ActivityResult> execStartActivity_S_I_i_B_U;
}
