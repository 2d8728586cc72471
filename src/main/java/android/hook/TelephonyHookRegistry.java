package android.hook;

import android.telephony.PhoneStateListener;

import java.lang.ref.WeakReference;
import java.util.concurrent.Executor;

/**
 * Mirrors for the telephony registry's listener stubs.
 */
public class TelephonyHookRegistry {

    /**
     * Mirror of android.telephony.PhoneStateListener$IPhoneStateListenerStub.
     */
    public static class ListenerStubRef {
        public static Class<?> TYPE = ReflectionHelper.bindClassByName(ListenerStubRef.class, "android.telephony.PhoneStateListener$IPhoneStateListenerStub");
        public static RefField<Executor> mExecutor;
        public static RefField<WeakReference<PhoneStateListener>> mPhoneStateListenerWeakRef;
    }
}
