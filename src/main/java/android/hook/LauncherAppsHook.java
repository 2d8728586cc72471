/*
 * Intercepts the system launcher-apps binder interface so that a launcher sees the sandbox's apps
 * next to, or in place of, the device's own. registerHooks binds each interface method name to a
 * MethodInvoker. Some handlers ask VPackageManager first and fall back to invoking the real
 * method. Some answer fixed values, and the launcher-activity lists merge both sources after
 * filtering out host, plugin and stock launcher packages. inject runs the base injection and then
 * also points the LauncherApps manager's mService at the proxy. App-change listeners are wrapped
 * once each in a PackageObserverProxy kept in a shared static map, so adding and removing act on
 * the same wrapper.
 */
package android.hook;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.IPackageInstallerCallback;
import android.content.pm.LauncherApps;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.os.UserHandle;
import android.provider.Settings;
import android.widget.Toast;

import com.jalsatix.virtual.core.SandboxConfig;
import com.jalsatix.virtual.core.SandboxEngine;
import com.jalsatix.virtual.core.api.VPackageManager;
import com.jalsatix.virtual.models.SessionInfo;
import com.jalsatix.virtual.tool.UIThread;
import com.jalsatix.virtual.tool.compat.BuildCompat;
import com.jalsatix.virtual.tool.compat.UserHandleCompat;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class LauncherAppsHook extends BinderInterfaceProxy {

    /**
     * Maps each listener given to addOnAppsChangedListener to its PackageObserverProxy. It is
     * static, so all instances of the hook share it, and it is a concurrent map, so lookups and
     * inserts from different threads need no lock.
     */
    private static final ConcurrentHashMap<Object, PackageObserverProxy> observers = new ConcurrentHashMap<>();

    /**
     * Launcher calls the sandbox does not serve (starting apps and the real launcher's shortcuts):
     * the user is told so, and the call answers its return type's default.
     */
    private static final MethodInvoker TOAST = (who, method, args) -> {
        // The toast is posted to the UI thread because Toast needs a looper thread, while the
        // hooked call may arrive on any thread.
        UIThread.runOnUIThread(() -> Toast.makeText(getContext(),
                "Not supported in the sandbox: " + method.getName(), Toast.LENGTH_SHORT).show());
        return AidlUtils.getDefaultValue(method.getReturnType());
    };
    /** Calls that need nothing done: they succeed without reaching the system. */
    private static final MethodInvoker SUCCESS = returnDefault;
    /** No sandbox activity has an override: an empty map. */
    private static final MethodInvoker EMPTY = (who, method, args) -> new HashMap<>();

    public LauncherAppsHook() {
        super("android.content.pm.ILauncherApps", Context.LAUNCHER_APPS_SERVICE);
    }

    @Override
    protected void registerHooks() {
        // From S the list items are LauncherActivityInfoInternal objects, which
        // launcherActivitiesHook reads and builds. Earlier releases use ResolveInfo items, which
        // the legacy handler casts to directly.
        add("getLauncherActivities", BuildCompat.isS() ? launcherActivitiesHook : launcherActivitiesLegacyHook);
        add("resolveActivity", resolveActivityHook);
        add("resolveLauncherActivityInternal", resolveLauncherActivityHook);
        add("startActivityAsUser", TOAST);
        add("showAppDetailsAsUser", appDetailsHook);
        add("getApplicationInfo", applicationInfoHook);
        add("isPackageEnabled", packageEnabledHook);
        add("isActivityEnabled", activityEnabledHook);
        add("getShortcuts", shortcutsHook);
        add("pinShortcuts", TOAST);
        add("startShortcut", TOAST);
        add("getShortcutIconResId", TOAST);
        add("getShortcutIconFd", TOAST);
        add("hasShortcutHostPermission", TOAST);
        add("getShortcutConfigActivities", TOAST);
        add("getShortcutConfigActivityIntent", TOAST);
        add("getShortcutIconUri", TOAST);
        add("uncacheShortcuts", TOAST);
        add("cacheShortcuts", TOAST);
        add("getAppUsageLimit", TOAST);
        add("shouldHideFromSuggestions", shouldHideHook);
        add("registerPackageInstallerCallback", registerInstallerCallbackHook);
        add("addOnAppsChangedListener", addAppsChangedListenerHook);
        add("removeOnAppsChangedListener", removeObserverHook);
        add("getAllSessions", allSessionsHook);
        add("getActivityLaunchIntent", activityLaunchIntentHook);
        add("registerShortcutChangeCallback", SUCCESS);
        add("unregisterShortcutChangeCallback", SUCCESS);
        add("getShortcutIntent", shortcutIntentHook);
        add("startSessionDetailsActivityAsUser", SUCCESS);
        // These names are registered only on T and later, and on U and later, respectively.
        if (BuildCompat.isT()) {
            add("getShortcutsAsync", TOAST);
        }
        if (BuildCompat.isU()) {
            add("getActivityOverrides", EMPTY);
            add("getAppMarketActivityIntent", TOAST);
        }
    }

    @Override
    public void inject() throws Throwable {
        super.inject();
        LauncherApps launcherApps = (LauncherApps) getContext().getSystemService(Context.LAUNCHER_APPS_SERVICE);
        // The manager taken from the context keeps its own service reference, so its mService
        // field is redirected to the proxy; otherwise calls made through that manager would bypass
        // these hooks.
        AidlUtils.trySetField(LauncherAppsRefs.mService, launcherApps, getProxyInterface());
    }

    protected final MethodInvoker shouldHideHook = (receiver, method, args) -> {
        String packageName = (String) args[0];
        // A true answer marks the package as one to hide from suggestions; here that means every
        // package the sandbox configuration reports as a system app.
        return SandboxEngine.getConfig().isSystemApp(packageName);
    };

    /**
     * Shortcut intents are never produced: every call answers null.
     */
    protected final MethodInvoker shortcutIntentHook = (receiver, method, args) -> null;

    private ActivityInfo extractActivityInfo(Object item) {
        // Reads the mActivityInfo field reflectively, falling back to null; getLauncherActivities
        // drops items for which this is null.
        return AidlUtils.getFieldSafely(LauncherActivityInfoInternalRef.mActivityInfo, item, null);
    }

    /**
     * Builds the list item for one sandbox ActivityInfo. The incremental-states object is created
     * with fixed arguments, and the newer constructor also tags the item with this process's own
     * user handle.
     */
    private Object wrapActivityInfo(ActivityInfo info) {
        // From U both constructors take one more argument: the load completion time and the user.
        if (LauncherActivityInfoInternalRef.cotrU != null) {
            Object states = IncrementalStatesInfoRef.ctorU.newInstance(false, 0f, 0L);
            return LauncherActivityInfoInternalRef.cotrU.newInstance(info, states, Process.myUserHandle());
        }
        Object states = IncrementalStatesInfoRef.ctor.newInstance(false, 0);
        return LauncherActivityInfoInternalRef.cotr.newInstance(info, states);
    }

    /**
     * Returns the system's launcher activities merged with the sandbox's, for the requested
     * package (or every package when it is null) and the requested user.
     */
    private Object getLauncherActivities(Object receiver, Method method, Object[] args) throws Throwable {
        int index = 0;
        // From API 26 the argument list has a leading entry and is passed through
        // ArgFixer.sanitizePackageArgs, so package and user start at position 1 instead of 0.
        if (Build.VERSION.SDK_INT >= 26) {
            ArgFixer.sanitizePackageArgs(args);
            index = 1;
        }
        // The real call runs first, with the sanitized arguments, so that its entries can be
        // filtered below.
        Object result = method.invoke(receiver, args);
        String packageName = (String) args[index];
        UserHandle user = (UserHandle) args[index + 1];
        int userId = UserHandleCompat.getUserId(user);
        boolean isList = ParcelListHelper.returnsListType(method);
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        if (packageName != null) {
            intent.setPackage(packageName);
        }
        List<ResolveInfo> q = null;
        try {
            // A failing sandbox query is swallowed and leaves q null, so the result then holds
            // only the system entries that survive the loop.
            q = VPackageManager.get().queryIntentActivities(intent, null, 1, userId);
        } catch (Throwable ignored) {
        }
        List<Object> result2;
        // The result may be a parceled list wrapper. It is unwrapped to a mutable list here and
        // rebuilt as the declared return type at the end.
        if (isList) {
            result2 = new ArrayList<>(ParcelListHelper.getListFrom(result));
        } else {
            result2 = (List<Object>) result;
        }
        if (result2 == null) {
            result2 = new ArrayList<>();
        }
        List<String> packageNames = new ArrayList<>();
        Iterator<Object> it = result2.iterator();
        // Each system item ends one of three ways. It is dropped at once if its package is the
        // host, a plugin, a stock launcher or already recorded. It is recorded in packageNames and
        // then dropped if isAppInstalled holds. Otherwise it is kept unless the configuration
        // hides it from the launcher. Items whose ActivityInfo cannot be read are dropped too.
        // Example: entries for a launcher-hidden package and for a visible package that
        // isAppInstalled rejects leave only the visible one.
        while (it.hasNext()) {
            Object next = it.next();
            ActivityInfo info = extractActivityInfo(next);
            if (info != null) {
                String name = info.packageName;
                if (SandboxConfig.isHostOrPluginPackageName(name)
                        || "com.android.launcher3".equals(name)
                        || "com.android.launcher2".equals(name)
                        || "com.android.launcher".equals(name)
                        || packageNames.contains(name)) {
                    it.remove();
                    continue;
                }
                if (isAppInstalled(name)) {
                    packageNames.add(name);
                } else if (!SandboxEngine.getConfig().isLauncherHidden(info.applicationInfo)) {
                    continue;
                }
            }
            it.remove();
        }
        // Sandbox results pass the same host, plugin and launcher filter, without the duplicate
        // check, and are wrapped into the platform's item type before being appended.
        if (q != null) {
            Iterator<ResolveInfo> ri = q.iterator();
            while (ri.hasNext()) {
                ResolveInfo resolveInfo = ri.next();
                ActivityInfo info = resolveInfo.activityInfo;
                String name = info.packageName;
                if (SandboxConfig.isHostOrPluginPackageName(name)
                        || "com.android.launcher3".equals(name)
                        || "com.android.launcher2".equals(name)
                        || "com.android.launcher".equals(name)) {
                    ri.remove();
                    continue;
                }
                result2.add(wrapActivityInfo(info));
            }
        }
        // Rebuilds the parceled list type the method declares, so the caller gets the same type
        // the real call returned.
        if (isList) {
            return ParcelListHelper.newListInstance(method.getReturnType(), result2);
        }
        return result2;
    }

    /**
     * Handles releases before S, working on ResolveInfo lists. It differs from
     * getLauncherActivities in two ways: the system is asked only for the real user, and sandbox
     * ResolveInfo objects are appended as they are.
     */
    private static Object getLauncherActivitiesLegacy(Object who, Method method, Object[] args) throws Throwable {
        Class<?> returnType = method.getReturnType();
        boolean isList = ParcelListHelper.isListType(returnType);
        int index = 0;
        if (Build.VERSION.SDK_INT >= 26) {
            ArgFixer.sanitizePackageArgs(args);
            index = 1;
        }
        String packageName = (String) args[index];
        UserHandle user = (UserHandle) args[index + 1];

        int userId = UserHandleCompat.getUserId(user);
        Object r;
        List<Object> result;
        // When the user id differs from getRealUserId(), the real method is never invoked and the
        // list starts empty, so only sandbox entries can appear.
        if (userId != getRealUserId()) {
            r = result = new ArrayList<>();
        } else {
            Object invoked = method.invoke(who, args);
            if (isList) {
                r = result = ParcelListHelper.getListFrom(invoked);
            } else {
                r = result = (List<Object>) invoked;
            }
        }
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        if (packageName != null) {
            intent.setPackage(packageName);
        }
        List<ResolveInfo> q = null;
        try {
            String resolvedType = intent.resolveType(SandboxEngine.get().getContext());
            q = VPackageManager.get().queryIntentActivities(intent, resolvedType, 1, userId);
        } catch (Throwable ignored) {
        }
        // Covers a real call that returned null, so the loops below always have a list to work on.
        if (r == null) {
            r = result = new ArrayList<>();
        }
        List<String> packageNames = new ArrayList<>();
        Iterator<Object> it = result.iterator();
        // Applies the same keep-or-drop rules as the loop in getLauncherActivities, reading the
        // package from each ResolveInfo.
        while (it.hasNext()) {
            Object item = it.next();
            ResolveInfo resolveInfo = (ResolveInfo) item;
            String name = resolveInfo.activityInfo.packageName;
            if (SandboxConfig.isHostOrPluginPackageName(name)
                    || "com.android.launcher3".equals(name)
                    || "com.android.launcher2".equals(name)
                    || "com.android.launcher".equals(name)
                    || packageNames.contains(name)) {
                it.remove();
                continue;
            }
            if (isAppInstalled(name)) {
                packageNames.add(name);
            } else if (!SandboxEngine.getConfig().isLauncherHidden(resolveInfo.activityInfo.applicationInfo)) {
                continue;
            }
            it.remove();
        }
        if (q != null) {
            // q is filtered in place and then appended as a whole.
            Iterator<ResolveInfo> ri = q.iterator();
            while (ri.hasNext()) {
                String name = ri.next().activityInfo.packageName;
                if (SandboxConfig.isHostOrPluginPackageName(name) || "com.android.launcher3".equals(name) || "com.android.launcher2".equals(name) || "com.android.launcher".equals(name)) {
                    ri.remove();
                }
            }
        }
        if (q != null) {
            result.addAll(q);
        }
        if (isList) {
            return ParcelListHelper.newListInstance(returnType, result);
        }
        return result;
    }

    /**
     * The sandbox lookup wins. Only when VPackageManager knows no such activity for that user is
     * the real method called, and its answer becomes null if the configuration hides that app from
     * the launcher.
     */
    private static Object resolveActivity(Object who, Method method, Object[] args) throws Throwable {
        int index = 0;
        if (Build.VERSION.SDK_INT >= 26) {
            ArgFixer.sanitizePackageArgs(args);
            index = 1;
        }
        ComponentName app = (ComponentName) args[index];
        UserHandle user = (UserHandle) args[index + 1];
        int userId = UserHandleCompat.getUserId(user);
        ActivityInfo activityInfo = VPackageManager.get().getActivityInfo(app, 0, userId);
        if (activityInfo != null) {
            return activityInfo;
        }
        activityInfo = (ActivityInfo) method.invoke(who, args);
        if (activityInfo == null || SandboxEngine.getConfig().isLauncherHidden(activityInfo.applicationInfo)) {
            return null;
        }
        return activityInfo;
    }

    /**
     * Lists only the sandbox installer's sessions for getAppUserId(), never the device's. Each
     * SessionInfo is converted by alloc(), and any failure yields an empty list instead of an
     * exception.
     */
    private static Object getAllSessions(Object who, Method method, Object[] args) throws Throwable {
        List<Object> data = new ArrayList<>();
        try {
            for (SessionInfo info : VPackageManager.get().getPackageInstaller().getAllSessions(getAppUserId())) {
                data.add(info.alloc());
            }
        } catch (Throwable e) {
            // ignore
        }
        Object r = data;
        if (ParcelListHelper.returnsListType(method)) {
            Class<?> retType = method.getReturnType();
            r = ParcelListHelper.newListInstance(retType, data);
        }
        return r;
    }

    /**
     * For packages that isAppInstalled accepts, the sandbox's component setting decides: DEFAULT
     * or ENABLED count as enabled, and any other state or a failed lookup counts as disabled. All
     * other packages go to the real service.
     */
    private static Object isActivityEnabled(Object who, Method method, Object[] args) throws Throwable {
        int index = 0;
        if (Build.VERSION.SDK_INT >= 26) {
            ArgFixer.sanitizePackageArgs(args);
            index = 1;
        }
        ComponentName app = (ComponentName) args[index];
        UserHandle user = (UserHandle) args[index + 1];
        int userId = UserHandleCompat.getUserId(user);
        String packageName = app.getPackageName();
        if (isAppInstalled(packageName)) {
            try {
                int state = VPackageManager.get().getComponentEnabledSetting(app, userId);
                return state == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT || state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
            } catch (Throwable e) {
                return false;
            }
        }
        return method.invoke(who, args);
    }

    /**
     * For packages that isAppInstalled accepts, enabled means installed for the requested user in
     * the sandbox; the real service answers for every other package.
     */
    private static Object isPackageEnabled(Object who, Method method, Object[] args) throws Throwable {
        int index = 0;
        if (Build.VERSION.SDK_INT >= 26) {
            ArgFixer.sanitizePackageArgs(args);
            index = 1;
        }
        String packageName = (String) args[index];
        UserHandle user = (UserHandle) args[index + 1];
        int userId = UserHandleCompat.getUserId(user);
        if (isAppInstalled(packageName)) {
            return VPackageManager.get().isAppInstalledAsUser(packageName, userId);
        }
        return method.invoke(who, args);
    }

    /**
     * Opens the system settings details page for the component's package instead of calling the
     * service. The user handle is always taken from the last argument, wherever the component
     * sits. With no ComponentName argument nothing opens, and both paths return 0.
     */
    private static Object showAppDetails(Object who, Method method, Object[] args) throws Throwable {
        if (Build.VERSION.SDK_INT >= 26) {
            ArgFixer.sanitizePackageArgs(args);
        }
        int index = ArgFinder.indexOfFirst(args, ComponentName.class);
        if (index < 0) {
            return 0;
        }
        ComponentName component = (ComponentName) args[index];
        UserHandle user = (UserHandle) args[args.length - 1];
        int userId = UserHandleCompat.getUserId(user);
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + component.getPackageName()));
        intent.putExtra("android.intent.extra.user_id", userId);
        // Starting an activity from a context that is not an activity needs this flag, and the
        // engine context is used here.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Context context = SandboxEngine.get().getContext();
        context.startActivity(intent);
        return 0;
    }

    /**
     * After the optional leading entry the arguments are package, flags and user, in that order.
     * Sandbox packages get their ApplicationInfo from VPackageManager with the same flags.
     */
    private static Object getApplicationInfo(Object who, Method method, Object[] args) throws Throwable {
        int index = 0;
        if (Build.VERSION.SDK_INT >= 26) {
            ArgFixer.sanitizePackageArgs(args);
            index = 1;
        }
        String packageName = (String) args[index];
        int flags = (Integer) args[index + 1];
        UserHandle user = (UserHandle) args[index + 2];

        int userId = UserHandleCompat.getUserId(user);
        if (isAppInstalled(packageName)) {
            return VPackageManager.get().getApplicationInfo(packageName, flags, userId);
        }
        return method.invoke(who, args);
    }

    /**
     * Takes the listener from the first argument and ignores an unknown one. The map entry is
     * kept, so adding the same listener later registers the same proxy again.
     */
    private static Object removeOnAppsChangedListener(Object who, Method method, Object[] args) throws Throwable {
        Object listener = args[0];
        PackageObserverProxy observer = observers.get(listener);
        if (observer != null) {
            VPackageManager.get().unregisterObserver(observer);
        }
        return 0;
    }

    /**
     * Always reports no shortcuts. The empty list is built as the declared parceled type when the
     * method returns one.
     */
    private static Object getShortcuts(Object who, Method method, Object[] args) throws Throwable {
        if (ParcelListHelper.returnsListType(method)) {
            return ParcelListHelper.newListInstance(method.getReturnType(), new ArrayList<>());
        }
        return new ArrayList<>();
    }

    /**
     * When no argument has the callback type, its position is guessed from the argument count: one
     * argument means position 0, two mean position 1, and any other count returns without
     * registering.
     */
    private static Object registerPackageInstallerCallback(Object who, Method method, Object[] args) throws Throwable {
        int index = ArgFinder.indexOfFirst(args, IPackageInstallerCallback.class);
        if (index < 0) {
            if (args.length == 1) {
                index = 0;
            } else if (args.length == 2) {
                index = 1;
            } else {
                return 0;
            }
        }
        IPackageInstallerCallback callback = (IPackageInstallerCallback) args[index];
        // The callback is registered for getAppUserId(), not for any user found in the arguments.
        VPackageManager.get().getPackageInstaller().registerCallback(callback, getAppUserId());
        return 0;
    }

    /**
     * Arguments without a listener of the expected type are ignored. Otherwise one proxy per
     * listener is created, cached and registered with VPackageManager, and the real service is
     * never called.
     */
    private static Object addOnAppsChangedListener(Object who, Method method, Object[] args) throws Throwable {
        int index = ArgFinder.indexOfFirst(args, OnAppsChangedListenerRefs.TYPE);
        if (index < 0) {
            return 0;
        }
        Object listener = args[index];
        PackageObserverProxy proxy = observers.get(listener);
        if (proxy == null) {
            proxy = new PackageObserverProxy(listener);
            observers.put(listener, proxy);
        }
        VPackageManager.get().registerObserver(proxy);
        return 0;
    }

    /**
     * Builds the launch PendingIntent itself, but only for activities the sandbox knows under
     * getAppUserId(). Any other component, or a call with no ComponentName argument, gets null.
     * Extras from a Bundle argument, when there is one, are copied into the intent.
     */
    private static Object getActivityLaunchIntent(Object who, Method method, Object[] args) throws Throwable {
        // Arguments are sanitized here only from T on, unlike the API 26 check the other handlers
        // use.
        if (BuildCompat.isT()) {
            ArgFixer.sanitizePackageArgs(args);
        }
        int index = ArgFinder.indexOfFirst(args, ComponentName.class);
        if (index < 0) {
            return null;
        }
        ComponentName app = (ComponentName) args[index];

        index = ArgFinder.indexOfFirst(args, Bundle.class);
        Bundle bundle = null;
        if (index >= 0) {
            bundle = (Bundle) args[index];
        }

        PendingIntent pendingIntent = null;
        ActivityInfo activityInfo = VPackageManager.get().getActivityInfo(app, 0, getAppUserId());
        if (activityInfo != null) {
            Context context = SandboxEngine.get().getContext();
            Intent intent = new Intent();
            intent.setClassName(activityInfo.packageName, activityInfo.name);
            if (bundle != null) {
                intent.putExtras(bundle);
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Apps targeting S and later must state a PendingIntent's mutability, and
            // FLAG_IMMUTABLE does so.
            pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        }
        return pendingIntent;
    }

    /**
     * Uses an instance method reference because getLauncherActivities calls the instance helper
     * wrapActivityInfo.
     */
    protected final MethodInvoker launcherActivitiesHook = this::getLauncherActivities;

    protected final MethodInvoker resolveLauncherActivityHook = new MethodInvoker() {
        @Override
        public Object call(Object who, Method method, Object... args) throws Throwable {
            // Resolves the activity exactly as resolveActivity does, then wraps it because this
            // method returns the internal list-item type.
            ActivityInfo r = (ActivityInfo) resolveActivityHook.call(who, method, args);
            if (r == null) {
                return null;
            }
            return wrapActivityInfo(r);
        }
    };

    protected final MethodInvoker activityLaunchIntentHook = LauncherAppsHook::getActivityLaunchIntent;

    protected final MethodInvoker addAppsChangedListenerHook = LauncherAppsHook::addOnAppsChangedListener;

    protected final MethodInvoker registerInstallerCallbackHook = LauncherAppsHook::registerPackageInstallerCallback;

    protected final MethodInvoker shortcutsHook = LauncherAppsHook::getShortcuts;

    protected final MethodInvoker removeObserverHook = LauncherAppsHook::removeOnAppsChangedListener;

    protected final MethodInvoker applicationInfoHook = LauncherAppsHook::getApplicationInfo;

    protected final MethodInvoker appDetailsHook = LauncherAppsHook::showAppDetails;

    protected final MethodInvoker packageEnabledHook = LauncherAppsHook::isPackageEnabled;

    protected final MethodInvoker activityEnabledHook = LauncherAppsHook::isActivityEnabled;

    protected final MethodInvoker allSessionsHook = LauncherAppsHook::getAllSessions;

    protected final MethodInvoker resolveActivityHook = LauncherAppsHook::resolveActivity;

    protected final MethodInvoker launcherActivitiesLegacyHook = LauncherAppsHook::getLauncherActivitiesLegacy;
}
