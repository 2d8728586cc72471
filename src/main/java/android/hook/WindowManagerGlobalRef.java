/*
 * Binds WindowManagerGlobal's three int constants for bad app or subwindow tokens and denied
 * permission. It also binds the static getWindowSession accessor and the cached
 * sWindowManagerService and sWindowSession fields.
 */
package android.hook;

import android.os.IInterface;

public class WindowManagerGlobalRef {
    public static Class<?> TYPE = ReflectionHelper.bindClassByName(WindowManagerGlobalRef.class, "android.view.WindowManagerGlobal");
    public static IntStaticField ADD_BAD_APP_TOKEN;
    public static IntStaticField ADD_BAD_SUBWINDOW_TOKEN;
    public static IntStaticField ADD_PERMISSION_DENIED;
    public static RefStaticMethod<IInterface> getWindowSession;
    public static RefStaticField<IInterface> sWindowManagerService;
    public static RefStaticField<IInterface> sWindowSession;
}
