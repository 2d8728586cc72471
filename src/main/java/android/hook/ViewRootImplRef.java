/*
 * Binds ViewRootImpl's mView field. The nested class binds the W class's mViewAncestor weak
 * reference and mWindowSession, and does so only when it is itself initialized.
 */
package android.hook;

import android.os.IInterface;
import android.view.View;

import java.lang.ref.WeakReference;

public class ViewRootImplRef {
    public static Class<?> TYPE = ReflectionHelper.bindClassByName(ViewRootImplRef.class, "android.view.ViewRootImpl");
    public static RefField<View> mView;

    public static class ViewRootImplWRef {
        public static Class<?> TYPE = ReflectionHelper.bindClassByName(ViewRootImplWRef.class, "android.view.ViewRootImpl$W");
        public static RefField<WeakReference> mViewAncestor;
        public static RefField<IInterface> mWindowSession;
    }
}
