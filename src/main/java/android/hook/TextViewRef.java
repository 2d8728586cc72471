/*
 * Binds TextView's boolean mSingleLine field from the TextView class object.
 */
package android.hook;

import android.widget.TextView;

public class TextViewRef {
    public static Class<?> TYPE = ReflectionHelper.bindClass(TextViewRef.class, TextView.class);
    public static BooleanField mSingleLine;
}
