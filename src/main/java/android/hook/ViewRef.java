/*
 * Binds View's setTagInternal(int, Object) instance method from the View class object.
 */
package android.hook;

import android.view.View;

public class ViewRef {
    public static Class<?> TYPE = ReflectionHelper.bindClass(ViewRef.class, View.class);
    @ParamTypes(a = {int.class, Object.class})
    public static RefMethod<Void> setTagInternal;
}
