/*
 * Binds onCellInfoChanged(List) on the IPhoneStateListener interface. The nested class binds the
 * Stub's DESCRIPTOR string and its TRANSACTION_onServiceStateChanged code as static fields, and
 * does so only when it is itself initialized.
 */
package android.hook;

import java.util.List;

public class PhoneStateListenerRef {
    public static Class<?> TYPE = ReflectionHelper.bindClassByName(PhoneStateListenerRef.class, "com.android.internal.telephony.IPhoneStateListener");
    @ParamTypes(a = {List.class})
    public static RefMethod<Void> onCellInfoChanged;

    public static class PhoneStateListenerStubRef {
        public static Class<?> TYPE = ReflectionHelper.bindClassByName(PhoneStateListenerStubRef.class, "com.android.internal.telephony.IPhoneStateListener$Stub");
        public static RefStaticField<String> DESCRIPTOR;
        public static IntStaticField TRANSACTION_onServiceStateChanged;
    }
}
