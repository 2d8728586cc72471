/*
 * Binds PhoneWindow's mBackgroundDrawable and its WindowManagerHolder's static sWindowManager,
 * trying two package locations for each class. The outer static block resolves PhoneWindow first.
 * The nested class then reuses whichever name succeeded, or tries both names itself if neither
 * did.
 */
package android.hook;

import android.graphics.drawable.Drawable;
import android.os.IInterface;

public class PhoneWindowRef {
    public static Class<?> TYPE;
    public static RefField<Drawable> mBackgroundDrawable;

    static {
        TYPE = ReflectionHelper.bindClassByName(PhoneWindowRef.class, "com.android.internal.policy.PhoneWindow");
        // bindClassByName returns null when the first name cannot be loaded, so null here leads to
        // the impl package name.
        if(TYPE == null){
            TYPE = ReflectionHelper.bindClassByName(PhoneWindowRef.class, "com.android.internal.policy.impl.PhoneWindow");
        }
    }

    public static class WindowManagerHolderRef {

        public static Class<?> TYPE;
        public static RefStaticField<IInterface> sWindowManager;

        static {
            // Reading PhoneWindowRef.TYPE initializes the outer class first, so its resolved name
            // is available. For example, com.android.internal.policy.PhoneWindow yields
            // com.android.internal.policy.PhoneWindow$WindowManagerHolder.
            if(PhoneWindowRef.TYPE != null){
                String name = PhoneWindowRef.TYPE.getName()+"$WindowManagerHolder";
                TYPE = ReflectionHelper.bindClassByName(WindowManagerHolderRef.class, name);
            }else{
                // PhoneWindow itself was not found, so both holder names are tried in the same
                // order as the outer class.
                TYPE = ReflectionHelper.bindClassByName(WindowManagerHolderRef.class, "com.android.internal.policy.PhoneWindow$WindowManagerHolder");
                if (TYPE == null) {
                    TYPE = ReflectionHelper.bindClassByName(WindowManagerHolderRef.class, "com.android.internal.policy.impl.PhoneWindow$WindowManagerHolder");
                }
            }

        }

    }
}
