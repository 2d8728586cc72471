/*
 * Proxies the app-ops service's binder interface. Most handlers rewrite the caller's package, and
 * the uid slot just before it, to the current package and this sandbox's own uid at a fixed
 * argument index, then forward the call. On S and later, failures of note and start calls are
 * caught and replaced with a locally built SyncNotedAppOp, whose mode comes from a permission
 * check against the unhooked package manager. inject also publishes the proxy binder as smtops and
 * writes the proxy into the AppOpsManager's instance and static service fields.
 */
package android.hook;

import android.app.AppOpsManager;
import android.app.SyncNotedAppOp;
import android.content.Context;
import android.content.pm.PackageManager;

import com.jalsatix.virtual.core.SandboxEngine;
import com.jalsatix.virtual.tool.GoogleFrameworkSupport;
import com.jalsatix.virtual.tool.compat.BuildCompat;

import java.lang.reflect.Method;

public class AppOpsHook extends BinderInterfaceProxy {

    protected final MethodInvoker startProxyOperationHook = (receiver, method, args) ->
            invokeStartProxyOperation(receiver, method, args);

    protected final MethodInvoker noOpHook = new MethodInvoker() {
        @Override
        public Object call(Object receiver, Method method, Object... args) throws Throwable {
            return 0;
        }
    };

    /**
     * In the start-with-state variant the op code sits at args[1], while the note-with-state
     * variant below reads it from args[0].
     */
    protected final MethodInvoker startProxyOperationWithStateHook = new MethodInvoker() {
        @Override
        public Object call(Object receiver, Method method, Object... args) throws Throwable {
            return buildNotedAppOp((Integer) args[1]);
        }
    };

    protected final MethodInvoker noteProxyOperationWithStateHook = new MethodInvoker() {
        @Override
        public Object call(Object receiver, Method method, Object... args) throws Throwable {
            return buildNotedAppOp((Integer) args[0]);
        }
    };

    protected final MethodInvoker noteProxyOperationHook = (receiver, method, args) ->
            invokeNoteProxyOperation(receiver, method, args);

    protected final MethodInvoker historicalOpsHook = (receiver, method, args) ->
            invokeGetHistoricalOps(receiver, method, args);

    protected final MethodInvoker checkAudioOperationHook = (receiver, method, args) ->
            invokeCheckAudioOperation(receiver, method, args);

    protected final MethodInvoker checkOperationHook = (receiver, method, args) ->
            invokeCheckOperation(receiver, method, args);

    protected final MethodInvoker reportAccessHook = (receiver, method, args) ->
            invokeReportRuntimeAppOpAccess(receiver, method, args);

    protected final MethodInvoker checkPackageHook = (receiver, method, args) ->
            invokeCheckPackage(receiver, method, args);

    protected final MethodInvoker getOpsForPackageHook = (receiver, method, args) ->
            invokeGetOpsForPackage(receiver, method, args);

    protected final MethodInvoker noteOperationHook = (receiver, method, args) ->
            invokeNoteOperation(receiver, method, args);

    protected final MethodInvoker resetAllModesHook = (receiver, method, args) ->
            invokeResetAllModes(receiver, method, args);

    protected final MethodInvoker startOperationHook = (receiver, method, args) ->
            invokeStartOperation(receiver, method, args);

    protected final MethodInvoker finishOperationHook = (receiver, method, args) ->
            invokeFinishOperation(receiver, method, args);

    protected final MethodInvoker checkOperationRawHook = (receiver, method, args) ->
            invokeCheckOperationRaw(receiver, method, args);

    public AppOpsHook() {
        super("com.android.internal.app.IAppOpsService", "appops");
    }


    /**
     * Lets subclasses reuse every handler for a differently named interface and service, as
     * SmtOpsHook does.
     */
    public AppOpsHook(String interfaceName, String serviceName) {
        super(interfaceName, serviceName);
    }

    private static Object invokeCheckOperationRaw(Object receiver, Method method, Object[] args) throws Throwable {
        replaceCallerIdentity(args, 2);
        return method.invoke(receiver, args);
    }

    // Puts the current package at idx and, if the slot before it is an int, the own uid there
    private static void replaceCallerIdentity(Object[] invokeArgs, int idx) {
        // Example: with idx 2 and args [op, 10234, "x"], the result is [op, myUid,
        // currentPackage]. If args[1] is not an Integer, only the package is replaced. idx must be
        // at least 1.
        invokeArgs[idx] = getCurrentPackage();
        if (invokeArgs[idx - 1] instanceof Integer) {
            invokeArgs[idx - 1] = SandboxEngine.get().myUid();
        }
    }

    private static Object invokeFinishOperation(Object receiver, Method method, Object[] args) throws Throwable {
        replaceCallerIdentity(args, 3);
        return method.invoke(receiver, args);
    }

    /**
     * The mode starts as allowed. It becomes ignored only when the op maps to a permission and
     * that permission is denied to the current package. If opToPermission throws, the op is
     * treated as having no permission, so the mode stays allowed.
     */
    private static SyncNotedAppOp buildNotedAppOp(int op) {
        String permission;
        int mode = AppOpsManager.MODE_ALLOWED;
        try {
            permission = AppOpsRefs.opToPermission.call(op);
        } catch (Throwable th) {
            permission = null;
        }
        if (!(permission == null || PackageManager.PERMISSION_DENIED != SandboxEngine.get().getUnHookPackageManager().checkPermission(permission, SandboxEngine.get().getCurrentPackage()))) {
            mode = AppOpsManager.MODE_IGNORED;
        }
        SyncNotedAppOp notedAppOp = new SyncNotedAppOp(op, null);
        // The mode is set reflectively on the instance created with a null attribution; a failed
        // set leaves the constructor's default.
        AidlUtils.trySetField(SyncNotedAppOpRef.mOpMode, notedAppOp, mode);
        return notedAppOp;
    }

    private static Object invokeStartOperation(Object receiver, Method method, Object[] args) throws Throwable {
        replaceCallerIdentity(args, 3);
        if (!BuildCompat.isS()) {
            return method.invoke(receiver, args);
        }
        // The op code is taken from the first int parameter of the method. Before S, no fallback
        // applies and failures propagate to the caller.
        int intIndex = ArgFinder.indexOfType(method.getParameterTypes(), Integer.TYPE);
        try {
            return method.invoke(receiver, args);
        } catch (Throwable th) {
            return buildNotedAppOp(((Integer) args[intIndex]).intValue());
        }
    }

    private static Object invokeResetAllModes(Object receiver, Method method, Object[] args) throws Throwable {
        // Forces the first argument to 0 and the second to the current package, whatever the guest
        // passed.
        args[0] = 0;
        args[1] = getCurrentPackage();
        return method.invoke(receiver, args);
    }

    private static Object invokeNoteOperation(Object receiver, Method method, Object[] args) throws Throwable {
        replaceCallerIdentity(args, 2);
        if (!BuildCompat.isS()) {
            return method.invoke(receiver, args);
        }
        try {
            return method.invoke(receiver, args);
        } catch (Throwable th) {
            return buildNotedAppOp(((Integer) args[0]).intValue());
        }
    }

    private static Object invokeGetOpsForPackage(Object receiver, Method method, Object[] args) throws Throwable {
        replaceCallerIdentity(args, 1);
        return method.invoke(receiver, args);
    }

    private static Object invokeCheckPackage(Object receiver, Method method, Object[] args) throws Throwable {
        // For a package that GoogleFrameworkSupport recognises, 0 is returned without calling the
        // service. Any other package has its identity rewritten first.
        if (GoogleFrameworkSupport.isGoogleAppOrService((String) args[1])) {
            return 0;
        }
        replaceCallerIdentity(args, 1);
        return method.invoke(receiver, args);
    }

    private static Object invokeReportRuntimeAppOpAccess(Object receiver, Method method, Object[] args) throws Throwable {
        ArgFixer.sanitizePackageArgs(args);
        return method.invoke(receiver, args);
    }

    private static Object invokeCheckOperation(Object receiver, Method method, Object[] args) throws Throwable {
        // An Integer first argument equal to 19 returns 0 without contacting the service; every
        // other op is forwarded with a rewritten identity.
        if ((args[0] instanceof Integer) && ((Integer) args[0]).intValue() == 19) {
            return 0;
        }
        replaceCallerIdentity(args, 2);
        return method.invoke(receiver, args);
    }

    private static Object invokeCheckAudioOperation(Object receiver, Method method, Object[] args) throws Throwable {
        replaceCallerIdentity(args, 3);
        return method.invoke(receiver, args);
    }

    private static Object invokeGetHistoricalOps(Object receiver, Method method, Object[] args) throws Throwable {
        replaceCallerIdentity(args, 1);
        return method.invoke(receiver, args);
    }

    private static Object invokeNoteProxyOperation(Object receiver, Method method, Object[] args) throws Throwable {
        // The uid slots shift between releases. S and later sanitize all uid arguments and fall
        // back to a local result on failure; R fixes indexes 1 and 4, Q fixes indexes 1 and 3.
        // Older releases sanitize package arguments from both ends around a uid at index 2.
        if (BuildCompat.isS()) {
            ArgFixer.sanitizeUidArgs(args);
            int intValue = ((Integer) args[0]).intValue();
            try {
                return method.invoke(receiver, args);
            } catch (Throwable th) {
                return buildNotedAppOp(intValue);
            }
        } else {
            if (BuildCompat.isR()) {
                ArgFixer.sanitizeUidAt(args, 1);
                ArgFixer.sanitizeUidAt(args, 4);
            } else if (BuildCompat.isQ()) {
                ArgFixer.sanitizeUidAt(args, 1);
                ArgFixer.sanitizeUidAt(args, 3);
            } else {
                ArgFixer.sanitizePackageArgsReversed(args);
                ArgFixer.sanitizeUidAt(args, 2);
                ArgFixer.sanitizePackageArgs(args);
            }
            return method.invoke(receiver, args);
        }
    }

    private static Object invokeStartProxyOperation(Object receiver, Method method, Object[] args) throws Throwable {
        ArgFixer.sanitizeUidArgs(args);
        // The op code moved to args[1] on U, so it is read before the call for use in the
        // fallback.
        int intValue = ((Integer) (BuildCompat.isU() ? args[1] : args[0])).intValue();
        try {
            return method.invoke(receiver, args);
        } catch (Throwable th) {
            return buildNotedAppOp(intValue);
        }
    }


    @Override
    public void attach(Context hostContext) throws Throwable {
        // Runs only when the config asks for the real op package for this host package.
        if (SandboxEngine.getConfig().isUseRealOpPackage(hostContext.getPackageName())) {
            AppOpsManager appOp = (AppOpsManager) getContext().getSystemService("appops");
            FieldInjector.inject(appOp, AppOpsRefs.mContext, "mContext", false);
        }
    }

    @Override
    protected void registerHooks() {
        add("checkAudioOperation", this.checkAudioOperationHook);
        add("checkOperation", this.checkOperationHook);
        add("reportRuntimeAppOpAccessMessageAndGetConfig", this.reportAccessHook);
        add("checkPackage", this.checkPackageHook);
        add("getOpsForPackage", this.getOpsForPackageHook);
        add("noteOperation", this.noteOperationHook);
        add("noteProxyOperation", this.noteProxyOperationHook);
        add("resetAllModes", this.resetAllModesHook);
        add("startOperation", this.startOperationHook);
        add("finishOperation", this.finishOperationHook);
        add("checkOperationRaw", this.checkOperationRawHook);
        if (BuildCompat.isO()) {
            add("getUidOps", proxyArg0);
        }
        if (BuildCompat.isPie()) {
            add("startWatchingModeWithFlags", proxyIndex0);
        }
        if (BuildCompat.isQ()) {
            add("getHistoricalOps", this.historicalOpsHook);
            add("getHistoricalOpsFromDiskRaw", this.historicalOpsHook);
        }
        if (BuildCompat.isR()) {
            add("startWatchingAsyncNoted", proxyIndex0);
            add("stopWatchingAsyncNoted", proxyIndex0);
            add("extractAsyncOps", proxyIndex0);
            add("collectNoteOpCallsForValidation", proxyIndex2);
        }
        if (BuildCompat.isS()) {
            add("isProxying", returnFalse);
            add("finishProxyOperation", sanitizeAttribution);
            add("resetPackageOpsNoHistory", returnZero);
            add("startProxyOperation", this.startProxyOperationHook);
        }
        if (BuildCompat.isU()) {
            add("checkOperationForDevice", this.checkOperationHook);
            add("checkOperationRawForDevice", this.checkOperationRawHook);
            add("finishOperationForDevice", this.finishOperationHook);
            add("noteOperationForDevice", this.noteOperationHook);
            add("startOperationForDevice", this.startOperationHook);
            add("finishProxyOperationWithState", sanitizeAttribution);
            add("noteProxyOperationWithState", this.noteProxyOperationWithStateHook);
            add("startProxyOperationWithState", this.startProxyOperationWithStateHook);
        }
        // setUidMode is registered on every release, outside the version checks.
        add("setUidMode", proxyArg1);
    }

    @Override
    public void inject() throws Throwable {
        super.inject();
        // The same proxy binder is also published under the smtops service name.
        registerService("smtops", getProxyBinder());
        if (AppOpsRefs.mService != null) {
            AppOpsManager appOps = (AppOpsManager) getContext().getSystemService("appops");
            // Both the AppOpsManager instance field and the static service cache are pointed at
            // the proxy. Each set is attempted independently, so a missing field does not block
            // the other.
            AidlUtils.trySetField(AppOpsRefs.mService, appOps, getProxyInterface());
        }
        AidlUtils.trySetStaticField(AppOpsRefs.sService, getProxyInterface());

    }
}
