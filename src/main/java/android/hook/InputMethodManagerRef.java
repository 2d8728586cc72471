/*
 * Binds InputMethodManager's mService field, typed as IInterface, from the class object rather
 * than a name lookup.
 */
package android.hook;

import android.os.IInterface;
import android.view.inputmethod.InputMethodManager;

public class InputMethodManagerRef {
    public static Class<?> TYPE = ReflectionHelper.bindClass(InputMethodManagerRef.class, InputMethodManager.class);
    public static RefField<IInterface> mService;
}
