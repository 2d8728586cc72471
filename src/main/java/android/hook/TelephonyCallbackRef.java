package android.hook;

import android.telephony.TelephonyCallback;

import java.lang.ref.WeakReference;

/**
 * Mirrors for android.telephony.TelephonyCallback.
 */
public class TelephonyCallbackRef {

    /**
     * Mirror of android.telephony.TelephonyCallback$IPhoneStateListenerStub.
     */
    public static class CallbackStubRef {
        public static Class<?> TYPE = ReflectionHelper.bindClassByName(CallbackStubRef.class, "android.telephony.TelephonyCallback$IPhoneStateListenerStub");
        public static RefField<WeakReference<TelephonyCallback>> mTelephonyCallbackWeakRef;
    }
}
