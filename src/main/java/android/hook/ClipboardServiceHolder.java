package android.hook;

import android.content.ClipboardManager;
import android.os.IInterface;

/**
 * Mirror of android.content.ClipboardManager; the static sService is gone on recent releases.
 */
public class ClipboardServiceHolder {
    public static Class<?> TYPE = ReflectionHelper.bindClass(ClipboardServiceHolder.class, ClipboardManager.class);
    public static RefField<IInterface> mService;
    public static RefStaticField<IInterface> sService;
}
