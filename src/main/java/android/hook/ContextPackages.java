/*
 * Returns a context's op package name, through the public method on API 29 and above and through a
 * reflective handle on older releases; it also declares single-bit flag constants, one for each of
 * bits 24 to 30.
 */
package android.hook;

import android.content.Context;
import android.os.Build;

public class ContextPackages {

    public static final int FLAG_BIT30 = 0x40000000;
    public static final int FLAG_BIT29 = 0x20000000;
    public static final int FLAG_BIT28 = 0x10000000;
    public static final int FLAG_BIT27 = 0x08000000;
    public static final int FLAG_BIT26 = 0x04000000;
    public static final int FLAG_BIT25 = 0x02000000;
    public static final int FLAG_BIT24 = 0x01000000;

    public static String getOpPackageName(Context context) {
        if (Build.VERSION.SDK_INT >= 29) {
            return context.getOpPackageName();
        }
        return ContextMirror.getOpPackageName.call(context);
    }
}
