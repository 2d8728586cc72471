/*
 * Hooks IInputMethodManager so that the EditorInfo sent with input-start calls carries the host
 * package, and user-id arguments are sanitized. The proxy is installed by setting the mService
 * field of the InputMethodManager that getSystemService returns, and by registering the proxy
 * binder under the same service name. isBad reports when that field no longer points at the proxy.
 * attach can also inject mContext into the same manager, depending on a per-package config flag.
 */
package android.hook;

import android.content.Context;
import android.view.inputmethod.EditorInfo;

import com.jalsatix.virtual.core.SandboxEngine;
import com.jalsatix.virtual.tool.compat.BuildCompat;

import java.lang.reflect.Method;

public class InputMethodHook extends BinderInterfaceProxy {

    private static final String SERVICE_NAME = Context.INPUT_METHOD_SERVICE;

    /**
     * This is an instance field; startInput, windowGainedFocus and startInputOrWindowGainedFocus
     * share it.
     */
    private final MethodInvoker inputMethodInvoker = (who, method, args) -> invokeSettingPackage(who, method, args);


    public InputMethodHook() {
        super("com.android.internal.view.IInputMethodManager", SERVICE_NAME);
    }

    /**
     * The passed context only decides, by its package name, whether injection happens; the manager
     * that gets the injection comes from getContext(), not from this context.
     */
    @Override
    public void attach(Context context) throws Throwable {
        String packageName = context.getPackageName();
        if (SandboxEngine.getConfig().isUseRealOpPackage(packageName)) {
            Object systemService = getContext().getSystemService(SERVICE_NAME);
            FieldInjector.inject(systemService, "mContext", false);
        }

    }

    /**
     * Only the first EditorInfo is changed; if indexOfFirst returns -1, args pass through
     * untouched. The field is set on the caller's own object, so the caller also sees the host
     * package afterward.
     */
    private static Object invokeSettingPackage(Object who, Method method, Object[] args) throws Throwable {
        int editInfoIndex = ArgFinder.indexOfFirst(args, EditorInfo.class);
        if (editInfoIndex != -1)
            ((EditorInfo) args[editInfoIndex]).packageName = getHostPackageName();
        return method.invoke(who, args);
    }

    @Override
    protected void registerHooks() {
        add("getInputMethodList", sanitizeUserId);
        add("getEnabledInputMethodList", sanitizeLastUserId);
        add("startInput", inputMethodInvoker);
        add("windowGainedFocus", inputMethodInvoker);
        add("startInputOrWindowGainedFocus", inputMethodInvoker);
        if (BuildCompat.isT())
            add("getAwareLockedInputMethodList", sanitizeUserId);
        if (BuildCompat.isU()) {
            add("getLastInputMethodSubtype", sanitizeUserId);
            add("isStylusHandwritingAvailableAsUser", sanitizeUserId);
            add("prepareStylusHandwritingDelegation", sanitizeUserId);
            add("setAdditionalInputMethodSubtypes", sanitizeLastUserId);
            add("setExplicitlyEnabledInputMethodSubtypes", sanitizeLastUserId);
        }
    }

    /**
     * The field is replaced before the proxy binder is registered, so the manager already returned
     * by getSystemService uses the proxy even without a fresh lookup.
     */
    @Override
    public void inject() throws Throwable {
        Object systemService = getContext().getSystemService(SERVICE_NAME);

        InputMethodManagerRef.mService.set(systemService, getProxyInterface());

        registerService(SERVICE_NAME, getProxyBinder());
    }


    /**
     * This compares references, so any other object in mService, including null, counts as bad.
     */
    @Override
    public boolean isBad() {
        Object systemService = getContext().getSystemService(SERVICE_NAME);
        return InputMethodManagerRef.mService.get(systemService) != getProxyInterface();
    }
}
