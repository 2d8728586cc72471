/*
 * Base for binder-interface hooks: it builds a java.lang.reflect.Proxy over the base object's
 * interfaces with itself as the handler. invoke dispatches each call by method name to a
 * MethodInvoker in proxyMap, or straight to the base object when no invoker is registered.
 * Subclasses fill proxyMap in registerHooks, which initMethods runs at most once and only when
 * there is a base object. Shared static invokers either return a fixed value or rewrite uid, user
 * id and package arguments before passing the call on. Static helpers answer visibility,
 * installation and identity questions from the sandbox engine and app process.
 */
package android.hook;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.telecom.TelecomManager;
import android.text.TextUtils;

import com.jalsatix.virtual.core.AppProcess;
import com.jalsatix.virtual.core.SandboxConfig;
import com.jalsatix.virtual.core.SandboxEngine;
import com.jalsatix.virtual.core.api.VLocationManager;
import com.jalsatix.virtual.core.api.VPackageManager;
import com.jalsatix.virtual.models.PhoneInfo;
import com.jalsatix.virtual.tool.InvocationHandlerEx;
import com.jalsatix.virtual.tool.compat.UserHandleCompat;
import com.jalsatix.virtual.tool.utils.SLog;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public abstract class MethodHookBase<T> implements ProxyContract<T>, InvocationHandlerEx {
    /**
     * These constant invokers answer without touching the base; the array, list and bundle
     * instances are shared by every call that goes through them.
     */
    protected static final MethodInvoker returnFalse = new ArgFixer.ConstantProxy(Boolean.FALSE);
    protected static final MethodInvoker returnTrue = new ArgFixer.ConstantProxy(Boolean.TRUE);
    protected static final MethodInvoker returnZero = new ArgFixer.ConstantProxy(0);
    protected static final MethodInvoker returnMinusOne = new ArgFixer.ConstantProxy(-1);
    protected static final MethodInvoker returnNull = new ArgFixer.ConstantProxy(null);
    protected static final MethodInvoker returnEmptyBytes = new ArgFixer.ConstantProxy(new byte[0]);
    protected static final MethodInvoker returnEmptyInts = new ArgFixer.ConstantProxy(new int[0]);
    protected static final MethodInvoker returnEmptyStrings = new ArgFixer.ConstantProxy(new String[0]);
    protected static final MethodInvoker returnEmptyList = new ArgFixer.ConstantProxy(Collections.EMPTY_LIST);
    protected static final MethodInvoker returnEmptyBundle = new ArgFixer.ConstantProxy(new Bundle());
    protected static final MethodInvoker returnEmptyInfo = new ArgFixer.ConstantProxy(ParcelListHelper.newListInstance(null, Collections.EMPTY_LIST));
    /**
     * The OrDefault variants return a future-wrapped value when the hooked method returns a
     * future, and the raw value otherwise.
     */
    protected static final MethodInvoker returnNullOrDefault = new FixedResultProxy(null);
    protected static final MethodInvoker returnFalseOrDefault = new FixedResultProxy(Boolean.FALSE);
    protected static final MethodInvoker returnEmptyInfoOrDefault = new FixedResultProxy(ParcelListHelper.newListInstance(null, Collections.EMPTY_LIST));
    protected static final MethodInvoker passThrough = (object, method, args) -> method.invoke(object, args);
    /**
     * Answers with the zero-like value of the method's return type without calling the base.
     */
    protected static final MethodInvoker returnDefault = (object, method, args) -> AidlUtils.getDefaultValue(method.getReturnType());
    protected static final MethodInvoker proxyArg0 = new ArgFixer.UidArgProxy(0);
    protected static final MethodInvoker proxyArg1 = new ArgFixer.UidArgProxy(1);
    protected static final MethodInvoker proxyArg2 = new ArgFixer.UidArgProxy(2);
    protected static final MethodInvoker proxyArg3 = new ArgFixer.UidArgProxy(3);
    protected static final MethodInvoker proxyArg4 = new ArgFixer.UidArgProxy(4);
    /**
     * Each lambda of this form rewrites the argument array in place through ArgFixer and then
     * calls the base with that same array, so the real service sees the rewritten values.
     */
    protected static final MethodInvoker sanitizeUidFrom1 = (object, method, args) -> {
        ArgFixer.sanitizeUidArgAt(args, 1);
        return method.invoke(object, args);
    };
    protected static final MethodInvoker sanitizeAttribution = (object, method, args) -> {
        ArgFixer.sanitizeAttributionSource(args);
        return method.invoke(object, args);
    };
    protected static final MethodInvoker sanitizePackageThenUid = (object, method, args) -> {
        ArgFixer.sanitizePackageThenUid(args, 0);
        return method.invoke(object, args);
    };
    protected static final MethodInvoker injectAttributionState = (object, method, args) -> {
        ArgFixer.injectAttributionState(args);
        return method.invoke(object, args);
    };
    protected static final MethodInvoker proxyArgIndex0Flag = new ArgFixer.PackageArgsProxy(0, true);
    protected static final MethodInvoker proxyArgIndex1Flag = new ArgFixer.PackageArgsProxy(1, true);
    protected static final MethodInvoker sanitizeUid = (object, method, args) -> {
        ArgFixer.sanitizeUidArgs(args);
        return method.invoke(object, args);
    };
    protected static final MethodInvoker sanitizeLastUid = (object, method, args) -> {
        ArgFixer.sanitizeUidArgAtReversed(args, 0);
        return method.invoke(object, args);
    };
    protected static final MethodInvoker sanitizePackage = (object, method, args) -> {
        ArgFixer.sanitizePackageArgsAt(args, 0);
        return method.invoke(object, args);
    };
    protected static final MethodInvoker sanitizeUserIdThenPackage = (object, method, args) -> {
        ArgFixer.sanitizeUserIdThenPackage(args, 0);
        return method.invoke(object, args);
    };
    protected static final MethodInvoker sanitizeLastUserId = (object, method, args) -> {
        ArgFixer.sanitizeUserIdArgsReversed(args);
        return method.invoke(object, args);
    };
    protected static final MethodInvoker sanitizeUserId = (object, method, args) -> {
        ArgFixer.sanitizeUserIdArgs(args);
        return method.invoke(object, args);
    };
    protected static final MethodInvoker sanitizeStringThenUid = (object, method, args) -> {
        ArgFixer.sanitizeStringThenUid(args, 0);
        return method.invoke(object, args);
    };
    protected static final MethodInvoker proxyIndex0 = new ArgFixer.PackageArgsProxy(0);
    protected static final MethodInvoker proxyIndex1 = new ArgFixer.PackageArgsProxy(1);
    protected static final MethodInvoker proxyIndex2 = new ArgFixer.PackageArgsProxy(2);
    protected static final MethodInvoker sanitizePackageThenUserId = (object, method, args) -> {
        ArgFixer.sanitizePackageThenUserId(args, 0);
        return method.invoke(object, args);
    };
    protected static final MethodInvoker sanitizeStringThenUserId = (object, method, args) -> {
        ArgFixer.sanitizeStringThenUserId(args, 0);
        return method.invoke(object, args);
    };
    /**
     * Two passes run over the same array: package arguments first, then the last user id.
     */
    protected static final MethodInvoker sanitizePackageAndLastUserId = (object, method, args) -> {
        ArgFixer.sanitizePackageArgs(args);
        ArgFixer.sanitizeUserIdArgsReversed(args);
        return method.invoke(object, args);
    };
    protected static final MethodInvoker sanitizePackageAndUid = (object, method, args) -> {
        ArgFixer.sanitizePackageArgs(args);
        ArgFixer.sanitizeUidArgs(args);
        return method.invoke(object, args);
    };
    protected static final MethodInvoker sanitizeUidThenPackage = (object, method, args) -> {
        ArgFixer.sanitizeUidThenPackage(args, 0);
        return method.invoke(object, args);
    };
    protected static final MethodInvoker sanitizePackageAndNext = (object, method, args) -> {
        ArgFixer.sanitizePackageFirstMatch(args, 0);
        return method.invoke(object, args);
    };

    /**
     * Grows only, since nothing in this class removes entries: once a package is judged visible
     * through a whitelisted intent, it stays visible for the rest of the process whatever the
     * config says. Synchronized because the static helpers can be reached from any calling thread.
     */
    private static final Set<String> visiblePackages = Collections.synchronizedSet(new HashSet<>());

    protected final T baseObject;
    /**
     * Stays null when the base object is null, because no proxy is created then.
     */
    protected T proxy;
    /**
     * Selects which calls logResult reports; NONE turns logging off.
     */
    protected HookState hookState = HookState.NONE;
    protected final String logTag;

    /**
     * User id arguments are rewritten before package arguments, then the base is called.
     */
    protected final MethodInvoker defaultCallProxy = new MethodInvoker() {
        @Override
        public Object call(Object who, Method method, Object... args) throws Throwable {
            ArgFixer.sanitizeUserIdArgs(args);
            ArgFixer.sanitizePackageArgs(args);
            return method.invoke(who, args);
        }
    };

    public MethodHookBase(T base) {
        this(base, null);
    }

    /**
     * A null types array means the proxy takes every interface of the base object's class. A null
     * base leaves proxy unset.
     */
    public MethodHookBase(T base, Class<?>[] types) {
        this.baseObject = base;
        // Derived from the subclass name, so ActivityManagerProxy logs under
        // "IIP_ActivityManagerProxy".
        this.logTag = "IIP_" + this.getClass().getSimpleName();
        if (this.baseObject != null) {
            if (types == null) {
                types = AidlUtils.getAllInterfaces(base.getClass());
            }
            this.proxy = createProxy(types);
        }
    }

    protected static Context getContext() {
        return SandboxEngine.get().getContext();
    }

    protected static boolean isAppInstalledUid(int uid) {
        return VPackageManager.get().isAppInstalled(uid);
    }

    /**
     * True for a dial action, for SEND or SENDTO when the data scheme starts with "sms", or for
     * one of a fixed set of system actions, which includes any action starting with
     * "android.settings.". A null intent or a null action is never whitelisted.
     */
    protected static boolean isWhitelistedIntent(Intent intent) {
        if (intent == null) return false;
        String action = intent.getAction();
        Uri data = intent.getData();
        if (action != null) {
            if (Intent.ACTION_DIAL.equals(action)) {
                return true;
            } else if (data != null
                    && data.getScheme() != null
                    && data.getScheme().startsWith("sms")
                    && (Intent.ACTION_SEND.equals(action) || Intent.ACTION_SENDTO.equals(action))) {
                return true;
            } else if ("android.intent.action.VIEW_DOWNLOADS".equals(action)
                    || Settings.ACTION_APPLICATION_DETAILS_SETTINGS.equals(intent.getAction())
                    || Intent.ACTION_VIEW.equals(action)
                    || Intent.ACTION_PICK.equals(action)
                    || Intent.ACTION_CALL.equals(action)
                    || Intent.ACTION_CHOOSER.equals(action)
                    || Intent.ACTION_CALL_BUTTON.equals(action)
                    || action.startsWith("android.settings.")
                    || Settings.ACTION_SOUND_SETTINGS.equals(action)
                    || TelecomManager.ACTION_SHOW_CALL_ACCESSIBILITY_SETTINGS.equals(action)
                    || TelecomManager.ACTION_SHOW_RESPOND_VIA_SMS_SETTINGS.equals(action)
                    || "android.telecom.action.SHOW_MISSED_CALLS_NOTIFICATION".equals(action)
                    || TelecomManager.ACTION_SHOW_CALL_SETTINGS.equals(action)
                    || TelecomManager.ACTION_CHANGE_PHONE_ACCOUNTS.equals(action)
                    || TelecomManager.ACTION_CHANGE_DEFAULT_DIALER.equals(action)
                    || "android.content.pm.action.REQUEST_PERMISSIONS".equals(action)
                    || RingtoneManager.ACTION_RINGTONE_PICKER.equals(action)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checked in order: the cached set, then the intent whitelist (which adds the package to the
     * set), then the sandbox config. A null info is never visible.
     */
    protected static boolean isVisible(Intent intent, ApplicationInfo info) {
        if (info == null) return false;
        if (visiblePackages.contains(info.packageName)) {
            return true;
        }
        if (MethodHookBase.isWhitelistedIntent(intent)) {
            visiblePackages.add(info.packageName);
            return true;
        }
        SandboxConfig config = SandboxEngine.getConfig();
        return config.isVisiblePackage(info);
    }

    /**
     * Same rules as isVisible for an ApplicationInfo, keyed by package name. A null name is never visible.
     */
    protected static boolean isVisible(Intent intent, String packageName) {
        if (packageName == null) return false;
        if (visiblePackages.contains(packageName)) {
            return true;
        }
        if (MethodHookBase.isWhitelistedIntent(intent)) {
            visiblePackages.add(packageName);
            return true;
        }
        SandboxConfig config = SandboxEngine.getConfig();
        return config.isVisiblePackage(packageName);
    }

    protected static boolean isInstalledIntent(Intent intent) {
        // The explicit package is checked first, then the component's package; an intent with
        // neither counts as not installed.
        return intent != null && (isInstalledPackage(intent.getPackage()) || (intent.getComponent() != null && isInstalledPackage(intent.getComponent().getPackageName())));
    }

    protected static boolean isInstalledPackage(String packageName) {
        return packageName != null && isAppInstalled(packageName);
    }

    /**
     * Returns null when the host environment throws.
     */
    protected static PhoneInfo getPhoneInfo() {
        try {
            return HostEnvironment.get().getPhoneInfo();
        } catch (Exception e) {
            return null;
        }
    }

    protected static boolean isSystemProcess() {
        return SandboxEngine.get().isSystemProcess();
    }

    protected static boolean isAppProcess() {
        return SandboxEngine.get().isAppProcess();
    }

    protected static String getCurrentPackage() {
        return SandboxEngine.get().getCurrentPackage();
    }

    protected static String getHostPackageName() {
        return SandboxEngine.getConfig().getHostPackageName();
    }

    protected static String getAppPackage() {
        return AppProcess.getAppPackage();
    }

    protected static int getRealUid() {
        return AppProcess.getRealUid();
    }

    protected static int getAppUid() {
        return AppProcess.getAppUid();
    }

    protected static int getAppId() {
        return AppProcess.getAppId();
    }

    protected static int getAppUserId() {
        return AppProcess.getAppUserId();
    }

    protected static int getRealUserId() {
        return UserHandleCompat.realUserId();
    }

    /**
     * True for intents aimed at the host or a plugin. It is also true for an explicit package that
     * is not installed in the sandbox but that the config marks as visible. The intent must be
     * non-null, because isHostIntent reads it directly.
     */
    public static boolean isAlwaysOutside(Intent intent) {
        if (isHostIntent(intent)) {
            return true;
        }
        String packageName = intent.getPackage();
        return packageName != null
                && !isInstalledPackage(packageName)
                && SandboxEngine.getConfig().isVisiblePackage(packageName);
    }

    public static boolean isAppInstalled(int uid) {
        // The process's own real uid counts as installed; any other uid counts as installed when
        // the virtual package manager knows a name for it.
        if (uid == android.os.Process.myUid()) {
            return true;
        }
        return VPackageManager.get().getNameForUid(uid) != null;
    }

    public static boolean isAppInstalled(String packageName) {
        if (packageName == null) {
            return false;
        }
        // The current app's own package counts as installed without asking the package manager.
        if (TextUtils.equals(AppProcess.getAppPackage(), packageName)) {
            return true;
        }
        return VPackageManager.get().isAppInstalled(packageName);
    }

    public static boolean isFakeLocationEnable() {
        // Any nonzero location mode for this app and user counts as enabled.
        return VLocationManager.get().getMode(getAppUserId(), getAppPackage()) != 0;
    }

    public static boolean isFakeSIM() {
        return false;
    }

    public static boolean isHostIntent(Intent intent) {
        // A component takes precedence: its package is checked against host and plugin names, or
        // the config judges the whole intent. Without a component, only the explicit package is
        // checked. An implicit intent with neither is not a host intent.
        ComponentName component = intent.getComponent();
        if (component != null) {
            String packageName = component.getPackageName();
            SandboxConfig config = SandboxEngine.getConfig();
            return SandboxConfig.isHostOrPluginPackageName(packageName) || config.isHostIntent(intent);
        }
        if (intent.getPackage() != null) {
            return SandboxConfig.isHostOrPluginPackageName(intent.getPackage());
        }
        return false;
    }

    protected void logResult(MethodInvoker proxy, Method method, Object[] args, Throwable t, Object result) {
        // REPLACED reports only hooked calls and ORIGIN only unhooked ones; other non-NONE states
        // report both. Nothing is logged while the app is not running.
        if (this.hookState == HookState.NONE) {
            return;
        }
        if (this.hookState == HookState.REPLACED && proxy == null) {
            return;
        }
        if (this.hookState == HookState.ORIGIN && proxy != null) {
            return;
        }
        if (AppProcess.isAppRunning()) {
            // List wrappers are unwrapped and string arrays are expanded so the log shows their
            // contents.
            if (ParcelListHelper.isListObject(result)) {
                result = ParcelListHelper.getListFrom(result);
            }
            if (result instanceof String[]) {
                result = Arrays.toString((String[]) result);
            }
            if (proxy == null) {
                SLog.d(logTag, "call:%s(%s)=%s", method.getName(), Arrays.toString(args), result);
            } else {
                SLog.d(logTag, "call proxy:%s(%s)=%s", method.getName(), Arrays.toString(args), result);
            }
        }
    }

    /**
     * A null invoker is ignored with a warning. A repeated name replaces the earlier entry, and
     * because lookup is by name only, all overloads of a method share one invoker.
     */
    public MethodHookBase<T> add(String name, MethodInvoker proxy) {
        if (proxy == null) {
            SLog.w(logTag, "%s add null proxy by %s", this.getClass().getSimpleName(), name);
            return this;
        }
        if (SLog.OPEN_LOG && this.proxyMap.containsKey(name)) {
            SLog.d(logTag, "%s exist hook method:%s", this.getClass().getSimpleName(), name);
        }
        this.proxyMap.put(name, proxy);
        return this;
    }

    @Override
    public T getBase() {
        return this.baseObject;
    }

    @Override
    public T getProxy() {
        return this.proxy;
    }

    @Override
    public Class<?> getTargetClass() {
        return this.baseObject.getClass();
    }

    private boolean initialized = false;
    protected final Map<String, MethodInvoker> proxyMap = new HashMap<>();

    @Override
    public void initMethods() {
        if (initialized) return;
        // The flag is set before the base check, so a call made while the base is null still
        // counts as the one initialization.
        initialized = true;
        if (baseObject == null) {
            return;
        }
        registerHooks();
    }

    protected abstract void registerHooks();

    protected T createProxy(Class<?>[] types) {
        // Uses the base class's class loader so the proxy can implement interfaces that loader
        // defines.
        return (T) Proxy.newProxyInstance(this.baseObject.getClass().getClassLoader(), types, this);
    }

    protected static class FixedResultProxy implements MethodInvoker {
        private final Object futureValue;
        private final Object rawValue;

        public FixedResultProxy(Object result) {
            // Both forms are built once at construction, so every call returns the same instances.
            this.futureValue = FutureCompat.toFuture(result);
            this.rawValue = result;
        }

        @Override
        public Object call(Object who, Method method, Object... args) throws Throwable {
            if (FutureCompat.returnsFuture(method)) {
                return futureValue;
            } else {
                return rawValue;
            }
        }
    }

    protected InvocationHandler invocationHandler = null;

    @Override
    public final Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        // A null argument array becomes an empty one so invokers can always read args.length.
        if (args == null) {
            args = ArgFinder.EMPTY;
        }
        MethodInvoker proxyMethod = proxyMap.get(method.getName());

        // Starts as the NoResult marker, so a call that throws is logged with that marker and not
        // a stale value.
        Object result = NoResult.INSTANCE;
        Throwable exception = null;
        InvocationHandler handler = invocationHandler;
        try {
            // A set invocationHandler takes over every call, ahead of both proxyMap and the direct
            // base call.
            if (handler != null) {
                result = handler.invoke(baseObject, method, args);
            } else if (proxyMethod == null) {
                result = method.invoke(baseObject, args);
            } else {
                result = proxyMethod.call(baseObject, method, args);
            }
        } catch (InvocationTargetException invokeEx) {
            // Reflective calls arrive wrapped, so the target is unwrapped and the caller sees the
            // service's own exception.
            exception = invokeEx.getTargetException();
        } catch (Throwable e) {
            exception = e;
        }
        if (exception == null) {
            logResult(proxyMethod, method, args, null, result);
            return result;
        } else {
            logResult(proxyMethod, method, args, exception, result);
            // One more layer is removed if the unwrapped target is itself an
            // InvocationTargetException.
            if (exception instanceof InvocationTargetException) {
                throw ((InvocationTargetException) exception).getTargetException();
            } else {
                throw exception;
            }
        }

    }

    /**
     * Setting a non-null handler bypasses every registered hook until it is set back to null.
     */
    public void setInvocationHandler(InvocationHandler invocationHandler) {
        this.invocationHandler = invocationHandler;
    }
}
