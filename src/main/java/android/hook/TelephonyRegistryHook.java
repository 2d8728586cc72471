/*
 * Hooks ITelephonyRegistry so that listener registrations have package arguments sanitized. When
 * fake location is on, the app's PhoneStateListener or TelephonyCallback is first replaced inside
 * the listener stub with a proxy. The proxy is installed by rewriting the stub's weak-reference
 * field, and a refresh of the proxy is then posted to the UI thread. If no live listener can be
 * found, the registration is dropped and null is returned. Both listen invokers swallow any
 * failure of the real call and return null.
 */
package android.hook;

import android.os.Build;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyCallback;

import com.jalsatix.virtual.tool.UIThread;
import com.jalsatix.virtual.tool.compat.BuildCompat;
import com.jalsatix.virtual.tool.utils.SLog;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.concurrent.Executor;

public class TelephonyRegistryHook extends BinderInterfaceProxy {

    /**
     * listen, listenWithFeature and listenForSubscriber share this invoker; listenWithEventList
     * gets its own, added only on S and above.
     */
    protected final MethodInvoker listenInvoker = (o, method, os) -> invokeListen(o, method, os);
    protected final MethodInvoker listenWithEventListInvoker = (o, method, os) -> invokeListenWithEventList(o, method, os);

    public TelephonyRegistryHook() {
        super("com.android.internal.telephony.ITelephonyRegistry", "telephony.registry");
    }

    /**
     * The logic matches invokeListen, but this one is bound to listenWithEventList. If wrapping
     * fails while fake location is on, the service is never called.
     */
    private static Object invokeListenWithEventList(Object who, Method method, Object[] args) throws Throwable {
        if (isFakeLocationEnable()) {
            if (!wrapListenerArgs(args)) {
                return null;
            }
        }
        ArgFixer.sanitizePackageArgs(args);
        try {
            return method.invoke(who, args);
        } catch (Throwable e) {
            //Ignore
        }
        return null;
    }


    /**
     * This is posted to the UI thread by wrapListenerArgs right after the stub is repointed.
     */
    private static void refreshListener(PhoneStateListenerProxy pl) {
        pl.refresh();
    }

    private static void refreshTelephonyCallback(TelephonyCallbackProxy pt) {
        pt.notifyCellChanged();
    }

    /**
     * Wraps the listener or callback held by the listener stub argument in a proxy.
     * Returns true if a live listener or callback was found.
     */
    private static boolean wrapListenerArgs(Object[] args) {
        // Only the first argument of PhoneStateListenerRef.TYPE is inspected. If there is none,
        // the method returns false, and the calling invoker then drops the registration when fake
        // location is on.
        int index = ArgFinder.indexOfFirst(args, PhoneStateListenerRef.TYPE);
        if (index >= 0) {
            try {
                Object listenerStub = args[index];
                // This is null when the field can't be read; the null is passed through as the
                // default.
                Executor executor = AidlUtils.getFieldSafely(TelephonyHookRegistry.ListenerStubRef.mExecutor, listenerStub, null);
                WeakReference<PhoneStateListener> ref = AidlUtils.getFieldSafely(TelephonyHookRegistry.ListenerStubRef.mPhoneStateListenerWeakRef, listenerStub, null);
                if (ref != null) {
                    PhoneStateListener listener = ref.get();
                    if (listener != null) {
                        PhoneStateListenerProxy pl;
                        // A listener that is already a proxy is not wrapped again, but still
                        // counts as found, so repeated registrations don't stack proxies.
                        if (!(listener instanceof PhoneStateListenerProxy)) {
                            // The executor-taking constructor is used only on Q and above, and
                            // only when the stub held an executor; otherwise the single-argument
                            // form is used.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                                    && executor != null)
                                pl = new PhoneStateListenerProxy(listener, executor);
                            else
                                pl = new PhoneStateListenerProxy(listener);
                            // A fresh WeakReference to the proxy replaces the stub's reference, so
                            // events reach the proxy. The refresh is posted only after this swap.
                            AidlUtils.trySetField(TelephonyHookRegistry.ListenerStubRef.mPhoneStateListenerWeakRef, listenerStub, new WeakReference<>(pl));
                            UIThread.runOnUIThread(() -> refreshListener(pl));
                        }
                        return true;
                    }
                }
                // This is reached only when the stub has no live PhoneStateListener. The
                // TelephonyCallback field exists only on S and above, hence the SDK check.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    WeakReference<TelephonyCallback> cf = AidlUtils.getFieldSafely(TelephonyCallbackRef.CallbackStubRef.mTelephonyCallbackWeakRef, listenerStub, null);
                    if (cf != null) {
                        TelephonyCallback ct = cf.get();
                        if (ct != null) {
                            TelephonyCallbackProxy pt;
                            if (!(ct instanceof TelephonyCallbackProxy)) {
                                pt = new TelephonyCallbackProxy(ct);
                                AidlUtils.trySetField(TelephonyCallbackRef.CallbackStubRef.mTelephonyCallbackWeakRef, listenerStub, new WeakReference<TelephonyCallback>(pt));
                                UIThread.runOnUIThread(() -> refreshTelephonyCallback(pt));
                            }
                            return true;
                        }
                    }
                }

            } catch (Throwable e) {
                // Any reflective failure is logged and the method falls through to false, the same
                // result as when no listener is found.
                SLog.e("kk-test", "PhoneStateListener", e);
            }
        }
        return false;
    }


    /**
     * If fake location is off, the stub is left as it is and only the package sanitizing runs
     * before the call.
     */
    private static Object invokeListen(Object who, Method method, Object[] args) throws Throwable {

        if (isFakeLocationEnable()) {
            if (!wrapListenerArgs(args)) return null;
        }
        ArgFixer.sanitizePackageArgs(args);
        try {
            return method.invoke(who, args);
        } catch (Throwable e) {
            //Ignore
        }
        return null;

    }


    /**
     * Registrations that are gated by version are added only when BuildCompat reports S, T or U.
     */
    @Override
    protected void registerHooks() {
        add("addOnSubscriptionsChangedListener", proxyIndex0);
        add("removeOnSubscriptionsChangedListener", proxyIndex0);
        add("addOnOpportunisticSubscriptionsChangedListener", proxyIndex0);
        add("listen", listenInvoker);
        add("listenWithFeature", listenInvoker);
        add("listenForSubscriber", listenInvoker);
        if (BuildCompat.isS()) {
            add("listenWithEventList", listenWithEventListInvoker);
        }
        if (BuildCompat.isT()) {
            add("removeCarrierPrivilegesCallback", returnNull);
            add("addCarrierPrivilegesCallback", proxyIndex0);
            add("notifyCarrierServiceChanged", sanitizePackageThenUid);
        }
        if (BuildCompat.isU()) {
            add("removeCarrierConfigChangeListener", proxyIndex0);
            add("addCarrierConfigChangeListener", proxyIndex0);
        }
    }

}
