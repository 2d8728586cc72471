/*
 * Binds Toast's static sService field, typed as IInterface, from the Toast class object.
 */
package android.hook;

import android.os.IInterface;
import android.widget.Toast;

public class ToastRef {
    public static Class<?> TYPE = ReflectionHelper.bindClass(ToastRef.class, Toast.class);
    public static RefStaticField<IInterface> sService;
}
