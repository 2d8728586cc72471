/*
 * Routes calls on the platform wallpaper service binder (IWallpaperManager) either to a
 * sandbox-side wallpaper store or to the real service, depending on whether the engine config says
 * to use the outside wallpaper. registerHooks maps binder method names to MethodInvoker handlers,
 * and each handler follows the same split: in sandbox mode it answers from VWallpaperManager keyed
 * by the app's user id and package, otherwise it adjusts user-id and package arguments and
 * forwards through method.invoke. inject installs the proxy, then overwrites the service reference
 * cached in WallpaperManager's static globals so later framework calls also pass through these
 * handlers. The config is read on every call, not once at construction, so each call follows the
 * current setting.
 */
package android.hook;

import android.app.IWallpaperManagerCallback;
import android.app.WallpaperColors;
import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.IInterface;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;

import com.jalsatix.virtual.core.SandboxEngine;
import com.jalsatix.virtual.core.api.VWallpaperManager;
import com.jalsatix.virtual.models.WallpaperColorsInfo;
import com.jalsatix.virtual.tool.compat.BuildCompat;

import java.lang.reflect.Method;

public class WallpaperManagerHook extends BinderInterfaceProxy {
    /**
     * Answers null without touching either wallpaper store; registered for getWallpaperInfoFile on
     * U and later.
     */
    private final MethodInvoker noopCallback;
    /**
     * Handlers built once in the constructor and looked up by method name in registerHooks; each
     * delegates to a static on* method below.
     */
    protected final MethodInvoker unregisterColorsHandler;
    protected final MethodInvoker registerColorsHandler;
    protected final MethodInvoker getColorsHandler;
    protected final MethodInvoker getWallpaperHandler;
    protected final MethodInvoker setWallpaperHandler;
    protected final MethodInvoker getHeightHintHandler;
    protected final MethodInvoker getWidthHintHandler;
    protected final MethodInvoker getWallpaperIdHandler;
    protected final MethodInvoker clearWallpaperHandler;
    protected final MethodInvoker setDisplayPaddingHandler;
    protected final MethodInvoker isSupportedHandler;
    protected final MethodInvoker setDimensionHintsHandler;
    protected final MethodInvoker getNameHandler;
    protected final MethodInvoker getWallpaperInfoHandler;
    /**
     * A sandbox wallpaper has no lock-screen callback and is not backed up, so both calls answer
     * false; with the outside wallpaper they go to the real service.
     */
    protected final MethodInvoker lockCallbackHandler = (who, method, args) ->
            SandboxEngine.getConfig().isUseOutsideWallpaper() ? method.invoke(who, args) : Boolean.FALSE;
    /** A sandbox wallpaper is always a still image. */
    protected final MethodInvoker staticWallpaperHandler = (who, method, args) ->
            SandboxEngine.getConfig().isUseOutsideWallpaper() ? method.invoke(who, args) : Boolean.TRUE;

    public WallpaperManagerHook() {
        super("android.app.IWallpaperManager", "wallpaper");
        // Unlike the config-driven handlers, this one ignores isUseOutsideWallpaper and always
        // returns null.
        this.noopCallback = new MethodInvoker() {
            @Override
            public Object call(Object who, Method method, Object... args) throws Throwable {
                return null;
            }
        };
        this.unregisterColorsHandler = (who, method, args) -> onUnregisterWallpaperColorsCallback(who, method, args);
        this.registerColorsHandler = (who, method, args) -> onRegisterWallpaperColorsCallback(who, method, args);
        this.getColorsHandler = (who, method, args) -> onGetWallpaperColors(who, method, args);
        this.getWallpaperHandler = (who, method, args) -> onGetWallpaper(who, method, args);
        this.setWallpaperHandler = (who, method, args) -> onSetWallpaper(who, method, args);
        this.getHeightHintHandler = (who, method, args) -> onGetHeightHint(who, method, args);
        this.getWidthHintHandler = (who, method, args) -> onGetWidthHint(who, method, args);
        this.getWallpaperIdHandler = (who, method, args) -> onGetWallpaperIdForUser(who, method, args);
        this.clearWallpaperHandler = (who, method, args) -> onClearWallpaper(who, method, args);
        this.setDisplayPaddingHandler = (who, method, args) -> onSetDisplayPadding(who, method, args);
        this.isSupportedHandler = (who, method, args) -> onIsWallpaperSupported(who, method, args);
        this.setDimensionHintsHandler = (who, method, args) -> onSetDimensionHints(who, method, args);
        this.getNameHandler = (who, method, args) -> onGetName(who, method, args);
        this.getWallpaperInfoHandler = (who, method, args) -> onGetWallpaperInfo(who, method, args);
    }

    /**
     * Sandbox mode returns the sandbox wallpaper info for the app user; otherwise the user-id
     * arguments go through ArgFixer before the real call.
     */
    private static Object onGetWallpaperInfo(Object who, Method method, Object[] args) throws Throwable {
        if (!SandboxEngine.getConfig().isUseOutsideWallpaper()) {
            return VWallpaperManager.get().getWallpaperInfo(getAppUserId());
        }
        ArgFixer.sanitizeUserIdArgsReversed(args);
        return method.invoke(who, args);
    }

    private static Object onGetName(Object who, Method method, Object[] args) throws Throwable {
        if (!SandboxEngine.getConfig().isUseOutsideWallpaper()) {
            return VWallpaperManager.get().getName(getAppUserId());
        }
        ArgFixer.sanitizePackageArgsReversed(args);
        return method.invoke(who, args);
    }

    private static Object onSetDimensionHints(Object who, Method method, Object[] args) throws Throwable {
        if (!SandboxEngine.getConfig().isUseOutsideWallpaper()) {
            // args[0] and args[1] are unboxed as width and height; the sandbox store also records
            // the calling package. The boxed 0 stands in for the binder call's result.
            VWallpaperManager.get().setDimensionHints(((Integer) args[0]).intValue(), ((Integer) args[1]).intValue(), getAppUserId(), getAppPackage());
            return 0;
        }
        ArgFixer.sanitizePackageArgsReversed(args);
        return method.invoke(who, args);
    }

    private static Object onIsWallpaperSupported(Object who, Method method, Object[] args) throws Throwable {
        if (!SandboxEngine.getConfig().isUseOutsideWallpaper()) {
            // The sandbox store can always hold a wallpaper, so support is reported without asking
            // the real service.
            return true;
        }
        ArgFixer.sanitizePackageArgs(args);
        return method.invoke(who, args);
    }

    private static Object onSetDisplayPadding(Object who, Method method, Object[] args) throws Throwable {
        // ArgFixer runs before the mode check, so the arguments are adjusted on both paths,
        // although only the forwarded call uses them.
        ArgFixer.sanitizePackageArgsReversed(args);
        if (!SandboxEngine.getConfig().isUseOutsideWallpaper()) {
            Rect rect = (Rect) args[0];
            VWallpaperManager.get().setDisplayPadding(getAppUserId(), rect, getAppPackage());
            return 0;
        }
        return method.invoke(who, args);
    }

    private static Object onClearWallpaper(Object who, Method method, Object[] args) throws Throwable {
        ArgFixer.sanitizePackageArgs(args);
        if (!SandboxEngine.getConfig().isUseOutsideWallpaper()) {
            // The first Integer argument is taken as the which-wallpaper selector; with no Integer
            // present it defaults to 0.
            int whichIndex = ArgFinder.indexOfFirst(args, Integer.class);
            int intValue = whichIndex >= 0 ? ((Integer) args[whichIndex]).intValue() : 0;
            VWallpaperManager.get().clearWallpaper(getAppPackage(), intValue, getAppUserId());
            return 0;
        }
        // When the app runs under a non-zero sandbox user id and the last argument is an Integer,
        // that trailing value is replaced with the real user id. Example: app user 10 and real
        // user 0 turn [..., 10] into [..., 0].
        if (getAppUserId() != 0 && (args[args.length - 1] instanceof Integer)) {
            args[args.length - 1] = Integer.valueOf(getRealUserId());
        }
        return method.invoke(who, args);
    }

    private static Object onGetWallpaperIdForUser(Object who, Method method, Object[] args) throws Throwable {
        ArgFixer.sanitizeUserIdArgsReversed(args);
        if (!SandboxEngine.getConfig().isUseOutsideWallpaper()) {
            int whichIndex = ArgFinder.indexOfFirst(args, Integer.class);
            int intValue = whichIndex >= 0 ? ((Integer) args[whichIndex]).intValue() : 0;
            // The which value is found by type as in onClearWallpaper, defaulting to 0 when
            // absent.
            return VWallpaperManager.get().getWallpaperIdForUser(intValue, getAppUserId());
        }
        return method.invoke(who, args);
    }

    private static Object onGetWidthHint(Object who, Method method, Object[] args) throws Throwable {
        if (!SandboxEngine.getConfig().isUseOutsideWallpaper()) {
            int widthHint = VWallpaperManager.get().getWidthHint(getAppUserId());
            // A non-positive sandbox hint counts as unset and falls through to the real service
            // even in sandbox mode. Example: a stored width of 0 returns the device's own hint.
            if (widthHint > 0) {
                return Integer.valueOf(widthHint);
            }
        }
        return method.invoke(who, args);
    }

    private static Object onGetHeightHint(Object who, Method method, Object[] args) throws Throwable {
        if (!SandboxEngine.getConfig().isUseOutsideWallpaper()) {
            int heightHint = VWallpaperManager.get().getHeightHint(getAppUserId());
            // Same rule as the width hint: only a positive stored height is returned from the
            // sandbox.
            if (heightHint > 0) {
                return Integer.valueOf(heightHint);
            }
        }
        return method.invoke(who, args);
    }

    private static Object onSetWallpaper(Object who, Method method, Object[] args) throws Throwable {
        if (!SandboxEngine.getConfig().isUseOutsideWallpaper()) {
            int which = 0;
            // args[0] is cast to the wallpaper name; the other parameters are found by type, so
            // their position in the signature does not matter. A missing Rect, Bundle or callback
            // is passed as null, and a missing Integer gives which 0.
            String name = (String) args[0];
            Rect rect = (Rect) ArgFinder.findFirst(args, Rect.class);
            Integer num = (Integer) ArgFinder.findFirst(args, Integer.class);
            if (num != null) {
                which = num.intValue();
            }
            return VWallpaperManager.get().setWallpaper(name, getAppPackage(), rect, false, (Bundle) ArgFinder.findFirst(args, Bundle.class), Integer.valueOf(which), (IWallpaperManagerCallback) ArgFinder.findFirst(args, IWallpaperManagerCallback.class), getAppUserId());
        }
        // User-id arguments are adjusted only on API 26 and later; the package argument is
        // adjusted on every version before forwarding.
        if (Build.VERSION.SDK_INT >= 26) {
            ArgFixer.sanitizeUserIdArgsReversed(args);
        }
        ArgFixer.sanitizePackageFirstMatch(args, 1);
        return method.invoke(who, args);
    }

    private static Object onGetWallpaper(Object who, Method method, Object[] args) throws Throwable {
        if (!SandboxEngine.getConfig().isUseOutsideWallpaper()) {
            // Callback, which and Bundle are located by type, not position, so one handler can
            // serve both getWallpaper and getWallpaperWithFeature.
            int callbackIndex = ArgFinder.indexOfFirst(args, IWallpaperManagerCallback.class);
            IWallpaperManagerCallback iWallpaperManagerCallback = callbackIndex >= 0 ? (IWallpaperManagerCallback) args[callbackIndex] : null;
            int whichIndex = ArgFinder.indexOfFirst(args, Integer.class);
            int intValue = whichIndex >= 0 ? ((Integer) args[whichIndex]).intValue() : 0;
            int bundleIndex = ArgFinder.indexOfFirst(args, Bundle.class);
            Bundle bundle = bundleIndex > 0 ? (Bundle) args[bundleIndex] : null;
            ParcelFileDescriptor wallpaper = VWallpaperManager.get().getWallpaper(getAppPackage(), iWallpaperManagerCallback, intValue, bundle, getAppUserId());
            // A null sandbox result is not returned; control falls through to the real service, so
            // the app still gets the device wallpaper when the sandbox has none.
            if (wallpaper != null) {
                return wallpaper;
            }
        }
        // On API 26 and later the trailing Integer is treated as a user id and mapped to the real
        // id when the sandbox user is non-zero; package arguments are adjusted only on Pie and
        // later.
        if (Build.VERSION.SDK_INT >= 26 && getAppUserId() != 0 && (args[args.length - 1] instanceof Integer)) {
            args[args.length - 1] = Integer.valueOf(getRealUserId());
        }
        if (BuildCompat.isPie()) {
            ArgFixer.sanitizePackageArgs(args);
        }
        return method.invoke(who, args);
    }

    private static Object onGetWallpaperColors(Object who, Method method, Object[] args) throws Throwable {
        // args[0] is unboxed as the which selector. A null from the sandbox store is returned as
        // null rather than falling through to the real service.
        if (Build.VERSION.SDK_INT >= 27 && !SandboxEngine.getConfig().isUseOutsideWallpaper()) {
            WallpaperColorsInfo wallpaperColors = VWallpaperManager.get().getWallpaperColors(((Integer) args[0]).intValue(), getAppUserId());
            if (wallpaperColors == null) {
                return null;
            }
            // Round-trip through a Parcel to build the framework WallpaperColors object
            Parcel parcel = Parcel.obtain();
            wallpaperColors.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            // WallpaperColors is read back from the same Parcel the sandbox model wrote, so the
            // two must keep the same field order.
            WallpaperColors colors = new WallpaperColors(parcel);
            parcel.recycle();
            return colors;
        }
        // Forwarded calls share the version-specific user-id adjustment with the register and
        // unregister handlers.
        adjustUserIdArgs(args);
        return method.invoke(who, args);
    }

    private static Object onRegisterWallpaperColorsCallback(Object who, Method method, Object[] args) throws Throwable {
        if (!SandboxEngine.getConfig().isUseOutsideWallpaper()) {
            // The callback is stored in the sandbox store under the app user, and the boxed 0
            // stands in for the binder result.
            VWallpaperManager.get().registerWallpaperColorsCallback((IWallpaperManagerCallback) args[0], getAppUserId());
            return 0;
        }
        adjustUserIdArgs(args);
        return method.invoke(who, args);
    }

    private static Object onUnregisterWallpaperColorsCallback(Object who, Method method, Object[] args) throws Throwable {
        if (!SandboxEngine.getConfig().isUseOutsideWallpaper()) {
            VWallpaperManager.get().unregisterWallpaperColorsCallback((IWallpaperManagerCallback) args[0], getAppUserId());
            return 0;
        }
        adjustUserIdArgs(args);
        return method.invoke(who, args);
    }

    // From Q on the user id precedes the trailing display id argument
    private static void adjustUserIdArgs(Object[] args) {
        if (BuildCompat.isQ()) {
            // The second-to-last index is checked, so a one-argument array (index -1) is left
            // unchanged. Example: on Q, [callback, 10, 0] with app user 10 and real user 0 becomes
            // [callback, 0, 0]; if the app user already equals the real user, nothing changes.
            int length = args.length - 2;
            if (length >= 0) {
                // The cast assumes that slot holds an Integer and throws ClassCastException
                // otherwise.
                int intValue = ((Integer) args[length]).intValue();
                if (intValue == getAppUserId() && intValue != getRealUserId()) {
                    args[length] = Integer.valueOf(getRealUserId());
                }
            }
        } else if (BuildCompat.isPie()) {
            ArgFixer.sanitizeUserIdArgsReversed(args);
        }
    }

    @Override
    protected void registerHooks() {
        // Component and restore calls are answered with returnNull, so a sandboxed app cannot
        // change the live-wallpaper component or trigger a settings restore.
        add("setWallpaperComponentChecked", returnNull);
        add("setWallpaperComponent", returnNull);
        add("settingsRestored", returnNull);
        add("setLockWallpaperCallback", lockCallbackHandler);
        add("isWallpaperBackupEligible", lockCallbackHandler);
        add("setInAmbientMode", returnNull);
        add("setWallpaper", this.setWallpaperHandler);
        add("getWallpaper", this.getWallpaperHandler);
        add("getWallpaperWithFeature", this.getWallpaperHandler);
        add("getWallpaperInfo", this.getWallpaperInfoHandler);
        add("getName", this.getNameHandler);
        add("setDimensionHints", this.setDimensionHintsHandler);
        add("isWallpaperSupported", this.isSupportedHandler);
        add("setDisplayPadding", this.setDisplayPaddingHandler);
        add("clearWallpaper", this.clearWallpaperHandler);
        add("getWallpaperIdForUser", this.getWallpaperIdHandler);
        add("getWidthHint", this.getWidthHintHandler);
        add("getHeightHint", this.getHeightHintHandler);
        // The colors methods are hooked only on Pie and later, matching the version checks inside
        // adjustUserIdArgs.
        if (BuildCompat.isPie()) {
            add("getWallpaperColors", this.getColorsHandler);
            add("registerWallpaperColorsCallback", this.registerColorsHandler);
            add("unregisterWallpaperColorsCallback", this.unregisterColorsHandler);
        }
        if (BuildCompat.isS()) {
            add("addOnLocalColorsChangedListener", returnNull);
        }
        if (BuildCompat.isU()) {
            // getWallpaperInfoWithFlags reuses the getWallpaperInfo handler, which branches only
            // on the mode and on ArgFixer, not on the argument shape.
            add("getWallpaperInfoWithFlags", this.getWallpaperInfoHandler);
            add("getWallpaperInfoFile", this.noopCallback);
            add("isStaticWallpaper", staticWallpaperHandler);
        }
    }

    @Override
    public void attach(Context context) throws Throwable {
        String packageName = context.getPackageName();
        // Only for packages the config marks as using the real op package, the WallpaperManager
        // obtained from the engine's host context is handed to FieldInjector along with
        // WallpaperServiceHolder.mContext and the mContext field name.
        if (SandboxEngine.getConfig().isUseRealOpPackage(packageName)) {
            FieldInjector.inject((WallpaperManager) SandboxEngine.get().getContext().getSystemService("wallpaper"), WallpaperServiceHolder.mContext, "mContext", false);
        }
    }

    @Override
    public void inject() throws Throwable {
        // The superclass injection runs first, before this method reads the proxy through
        // getProxyInterface.
        super.inject();
        // Called here so that WallpaperManager's static globals exist before sGlobals is read
        // below; the returned instance is not kept.
        WallpaperManager.getInstance(getContext());
        IInterface proxyInterface = getProxyInterface();
        if (WallpaperServiceHolder.sGlobals != null && proxyInterface != null) {
            Object globals = WallpaperServiceHolder.sGlobals.get();
            // The service is written only when the cached service differs from the proxy, so
            // calling inject again does not change anything. Each step also checks for nulls, so a
            // missing holder field or an absent globals object leaves the framework state as it
            // was.
            if (globals != null && WallpaperServiceHolder.Globals.mService != null && WallpaperServiceHolder.Globals.mService.get(globals) != proxyInterface) {
                WallpaperServiceHolder.Globals.mService.set(globals, proxyInterface);
            }
        }
    }
}
