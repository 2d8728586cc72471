/*
 * Reflection handles on WorkSource: the mNum field and set, whose parameter list is an int and a
 * String.
 */
package android.hook;

import android.os.WorkSource;

/**
 * Mirror of android.os.WorkSource.
 */
public class WorkSourceReflect {
    public static Class<?> TYPE = ReflectionHelper.bindClass(WorkSourceReflect.class, WorkSource.class);
    public static RefField<Integer> mNum;
    @ParamTypes(a = {int.class, String.class})
    public static RefMethod<Void> set;
}
