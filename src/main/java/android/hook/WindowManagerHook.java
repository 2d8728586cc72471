/*
 * Hooks IWindowManager "window" and wraps each IWindowSession returned by openSession or
 * setAppStartingWindow in a WindowSessionProxy. Session calls that add or lay out windows stamp
 * the host package on the LayoutParams and may change overlay window types; wallpaper calls can be
 * answered with constants. The main proxy's invokers fix a target-SDK argument, a user id and
 * package arguments. inject installs the proxy through the base class and then overwrites the
 * static window-manager caches in WindowManagerGlobal and in PhoneWindow's holder.
 */
package android.hook;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.IInterface;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.jalsatix.virtual.core.AppProcess;
import com.jalsatix.virtual.core.SandboxEngine;
import com.jalsatix.virtual.tool.UIThread;
import com.jalsatix.virtual.tool.compat.BuildCompat;
import com.jalsatix.virtual.tool.compat.UserHandleCompat;
import com.jalsatix.virtual.tool.utils.SLog;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;

public class WindowManagerHook extends BinderInterfaceProxy {

    /**
     * -1 and -2 are the defaults given to supplyOrDefault. They match the ADD_BAD_APP_TOKEN and
     * ADD_BAD_SUBWINDOW_TOKEN codes that invokeSessionOverlay compares results against.
     */
    private static final int badAppTokenError = AidlUtils.supplyOrDefault(WindowManagerGlobalRef.ADD_BAD_APP_TOKEN, -1);
    private static final int badSubwindowTokenError = AidlUtils.supplyOrDefault(WindowManagerGlobalRef.ADD_BAD_SUBWINDOW_TOKEN, -2);

    /**
     * This is static so that the nested static WindowSessionProxy can bind it to its layout
     * methods.
     */
    private static final MethodInvoker addInvoker=(who, method, args) -> invokeWithLayoutParams(who, method, args);
    /**
     * Most wallpaper session calls get 0, while sendWallpaperCommand gets an empty Bundle; both
     * are used only when the outside-wallpaper config is off.
     */
    private static final WallpaperConstantProxy wallpaperZero = new WallpaperConstantProxy(0);
    private static final WallpaperConstantProxy wallpaperBundle = new WallpaperConstantProxy(new Bundle());
    protected final MethodInvoker realUserInvoker = (who, method, args) -> invokeWithRealUserId(who, method, args);
    protected final MethodInvoker targetSdkInvoker = (who, method, args) -> invokeWithTargetSdk(who, method, args);
    protected final MethodInvoker argsSanitizedInvoker = (who, method, args) -> invokeWithArgsSanitized(who, method, args);
    protected final MethodInvoker resultWrapInvoker = (who, method, args) -> invokeAndWrapResult(who, method, args);

    public WindowManagerHook() {
        super("android.view.IWindowManager", "window");
    }

    private static Object invokeWithLayoutParams(Object who, Method method, Object[] args) throws Throwable {
        applyOverlayTypeFix(method, args);
        return method.invoke(who, args);
    }

    /**
     * A new WindowSessionProxy is built for every call; results that aren't an IInterface,
     * including null, are returned unchanged.
     */
    private static Object invokeAndWrapResult(Object who, Method method, Object[] args) throws Throwable {
        Object result = method.invoke(who, args);
        if (result instanceof IInterface)
            result = new WindowSessionProxy((IInterface) result).getProxyInterface();
        return result;

    }

    /**
     * Sets the host package on the layout params and reports whether the window is an overlay type;
     * on O and above overlay types are switched to TYPE_APPLICATION_OVERLAY.
     */
    private static boolean applyOverlayTypeFix(Method method, Object[] args) {
        // If there is no LayoutParams argument, or it is null, nothing is changed and false is
        // returned.
        int index = ArgFinder.indexOfFirst(args, WindowManager.LayoutParams.class);
        boolean isOverlay = false;
        if (index != -1) {
            WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) args[index];
            if (layoutParams != null) {
                layoutParams.packageName = getHostPackageName();
                int type = layoutParams.type;
                isOverlay = (type == WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY
                        || type == WindowManager.LayoutParams.TYPE_PRIORITY_PHONE
                        || type == WindowManager.LayoutParams.TYPE_SYSTEM_ALERT
                        || type == WindowManager.LayoutParams.TYPE_PHONE
                        || type == WindowManager.LayoutParams.TYPE_SYSTEM_ERROR
                        || type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
                // This compares the engine's target SDK, not the app's. For example, TYPE_PHONE
                // becomes TYPE_APPLICATION_OVERLAY when the engine targets O or above; if the
                // engine targets 25, the type stays the same but the method still returns true.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        && SandboxEngine.get().getTargetSdkVersion() >= Build.VERSION_CODES.O
                        && isOverlay) {
                    layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                }
            }
        }
        return isOverlay;
    }

    private static Object invokeWithArgsSanitized(Object who, Method method, Object[] args) throws Throwable {
        ArgFixer.sanitizePackageArgsReversed(args);
        return method.invoke(who, args);
    }


    /**
     * For example, if args is (token, …, true, 25) and the last boolean is at index 2, then
     * args[3] becomes the app's target SDK. The index > 0 check skips position 0, and index <
     * length - 1 makes sure a following slot exists.
     */
    private static Object invokeWithTargetSdk(Object who, Method method, Object[] args) throws Throwable {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            int index = ArgFinder.lastIndexOf(args,boolean.class);

            if (index > 0 && index < args.length - 1) {
                if (args[index + 1] instanceof Integer)
                    args[index + 1] = AppProcess.getAppTargetSdkVersion();
            }
        }
        return method.invoke(who, args);
    }

    /**
     * Precondition: there is at least one argument; args[0] is overwritten without checking its
     * type.
     */
    private static Object invokeWithRealUserId(Object who, Method method, Object[] args) throws Throwable {
        args[0] = UserHandleCompat.realUserId();
        return method.invoke(who, args);
    }

    /**
     * The context's package decides the injection, but the target is the manager that getContext()
     * returns for "window".
     */
    @Override
    public void attach(Context context) throws Throwable {
        String packageName = context.getPackageName();
        if (SandboxEngine.getConfig().isUseRealOpPackage(packageName)) {
            Object systemService = getContext().getSystemService("window");
            FieldInjector.inject(systemService, "mContext", false);
        }
    }


    @Override
    protected void registerHooks() {
        add("addAppToken", targetSdkInvoker);
        add("setScreenCaptureDisabled", realUserInvoker);

        add("openSession", resultWrapInvoker);
        add("overridePendingAppTransition", proxyIndex0);
        add("overridePendingAppTransitionInPlace", proxyIndex0);
        add("setAppStartingWindow", resultWrapInvoker);
        if (BuildCompat.isR()) {
            add("addWindowTokenWithOptions", argsSanitizedInvoker);
        }
        if (BuildCompat.isU()) {
            add("freezeDisplayRotation", returnNull);
            add("freezeRotation", returnNull);
            add("thawDisplayRotation", returnNull);
            add("thawRotation", returnNull);
        }
        if (BuildCompat.isT())
            add("getPossibleDisplayInfo", returnNull);
    }

    @Override
    public void inject() throws Throwable {
        // The base injection runs first, so the static caches then receive the same proxy
        // interface it set up.
        super.inject();
        AidlUtils.trySetStaticField(WindowManagerGlobalRef.sWindowManagerService, getProxyInterface());
        AidlUtils.trySetStaticField(PhoneWindowRef.WindowManagerHolderRef.sWindowManager, getProxyInterface());
    }

    /**
     * When isUseOutsideWallpaper is on, the real call goes through; otherwise ConstantProxy's
     * fixed result is returned.
     */
    private static class WallpaperConstantProxy extends ArgFixer.ConstantProxy {

        public WallpaperConstantProxy(Object fakeResult) {
            super(fakeResult);
        }

        @Override
        public Object call(Object who, Method method, Object... args) throws Throwable {
            if (SandboxEngine.getConfig().isUseOutsideWallpaper())
                return method.invoke(who, args);
            return super.call(who, method, args);
        }
    }


    /**
     * Wraps a single window session object. It is given a null service name and initializes its
     * methods in the constructor, so it is reached only through results that invokeAndWrapResult
     * returns, never through a service lookup.
     */
    private static class WindowSessionProxy extends BinderInterfaceProxy {


        private static final String TAG = "IIP_WindowSession";

        protected static final MethodInvoker addToDisplayInvoker = (who, method, args) -> invokeSessionOverlay(who, method, args);
        protected static final MethodInvoker addToDisplayAsUserInvoker = (who, method, args) -> invokeSessionAddToDisplay(who, method, args);

        public WindowSessionProxy(IInterface base) {
            super(base, null);
            initMethods();
        }

        /**
         * The reversed user-id pass runs first, and then the same overlay and bad-token handling
         * as addToDisplay.
         */
        private static Object invokeSessionAddToDisplay(Object who, Method method, Object[] args) throws Throwable {
            ArgFixer.sanitizeUserIdArgsReversed(args);
            return addToDisplayInvoker.call(who, method, args);
        }

        /**
         * For an overlay window whose app has draw-overlays disabled, 0 is returned and the real
         * session is never called.
         */
        private static Object invokeSessionOverlay(Object who, Method method, Object[] args) throws Throwable {
            boolean appIsOverlay = applyOverlayTypeFix(method, args);
            if (appIsOverlay) {
                if (SandboxEngine.getConfig().isDisableDrawOverlays(AppProcess.getAppPackage()))
                    return 0;
            }
            // An error of the real call reaches the app: its window was not added.
            int result = 0;
            try {
                result = (int) method.invoke(who, args);
            } catch (Throwable e) {
                throw e;
            }

            // Example: the engine targets 26, the app targets 25, the real call returns -1, and
            // the window type is TYPE_TOAST. The toast is then shown and 0 is returned in place of
            // the error.
            if ((result == badAppTokenError || result == badSubwindowTokenError)) {
                int targetSdk = SandboxEngine.get().getTargetSdkVersion();
                if (targetSdk >= Build.VERSION_CODES.O &&
                        AppProcess.getAppTargetSdkVersion() < Build.VERSION_CODES.O) {

                    SLog.d(TAG, method.getName() + "=" + result + " by use old api");

                    WindowManager.LayoutParams attrs = (WindowManager.LayoutParams)
                            ArgFinder.findFirst(args, WindowManager.LayoutParams.class);
                    // only toast windows (type 2005, TYPE_TOAST) are shown as a Toast instead
                    if (attrs != null && attrs.type == WindowManager.LayoutParams.TYPE_TOAST) {

                        try {
                            // A toast failure is ignored, and the result still becomes 0.
                            showFloatingToast(args[0]);
                        }catch (Throwable throwable){}

                        result = 0;
                    }
                }
            }
            return result;
        }

        /**
         * The argument is expected to be a ViewRootImpl.W. The method follows its mViewAncestor
         * weak reference to the ViewRootImpl, then that root's mView, then the first TextView
         * found, and stops silently at any null.
         */
        private static void showFloatingToast(Object obj) throws Throwable {
            Log.d("kk-test", "floatToTaost:" + obj);
            if(ViewRootImplRef.ViewRootImplWRef.TYPE!=null
                    && ViewRootImplRef.ViewRootImplWRef.TYPE.isInstance(obj)){
                WeakReference<Object> ref = ViewRootImplRef.ViewRootImplWRef.mViewAncestor.get(obj);
                if (ref != null) {
                    Object vRootImpl = ref.get();
                    if (vRootImpl != null) {
                        View view = ViewRootImplRef.mView.get(vRootImpl);
                        if (view != null) {
                            Log.d("kk-test",  "start findTextView:" + view);
                            TextView textView = findTextView(view);
                            if (textView != null) {
                                UIThread.runOnUIThread(() -> showToast(textView));
                                Log.d("kk-test", "show toast :" + textView.getText());
                            }
                        }
                    }
                }
            }
        }

        /**
         * Only the view itself and its direct children are checked, not deeper descendants, so
         * text nested two levels down gives null.
         */
        private static TextView findTextView(View view) {
            if (view instanceof TextView) {
                return (TextView) view;
            } else if (view instanceof ViewGroup) {
                int count = ((ViewGroup) view).getChildCount();
                for (int i = 0; i < count; ++i) {
                    View child = ((ViewGroup) view).getChildAt(i);
                    if (child instanceof TextView)
                        return (TextView) child;
                }
            }
            return null;
        }

        private static void showToast(TextView view) {
            // Appending "" turns a null CharSequence into the text "null" instead of throwing.
            String text = view.getText() + "";
            Toast.makeText(view.getContext(), text, Toast.LENGTH_SHORT).show();
        }


        @Override
        public void registerHooks() {
            add("add", addInvoker);
            add("addWithoutInputChannel", addInvoker);
            add("relayout", addInvoker);
            add("updateLayout", addInvoker);
            add("updateVisibility", addInvoker);
            add("addToDisplay", addToDisplayInvoker);
            add("addToDisplayWithoutInputChannel", addToDisplayInvoker);
            if (BuildCompat.isR()) {
                add("addToDisplayAsUser", addToDisplayAsUserInvoker);
            }
            add("setWallpaperPosition", wallpaperZero);
            add("setWallpaperZoomOut", wallpaperZero);
            add("setShouldZoomOutWallpaper", wallpaperZero);
            add("setWallpaperDisplayOffset", wallpaperZero);
            add("wallpaperOffsetsComplete", wallpaperZero);
            add("sendWallpaperCommand", wallpaperBundle);
            add("wallpaperCommandComplete", wallpaperZero);
        }

        /**
         * This is empty on purpose: a session proxy is never registered anywhere, only returned in
         * place of the real session.
         */
        @Override
        public void inject() throws Throwable {
        }

        @Override
        public boolean isBad() {
            // The proxy counts as bad only when it has no proxy interface.
            return getProxyInterface() == null;
        }
    }


}
