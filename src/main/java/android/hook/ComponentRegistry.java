/*
 * Keeps one hook object per class for the current process and drives their setup. injectAll first
 * builds the set once per process through initOnce, where registerHooks picks hooks by process
 * type, Android version and vendor probes. Then, on its first call only, it runs initMethods and
 * inject on each hook that is a ProxyContract, logging and skipping any that throws. attachAll
 * passes a Context to the ProxyContract hooks, startInjection adds two more hooks and injects one
 * of them directly, and injectHook injects a single hook again if it reports isBad.
 */
package android.hook;

import android.content.Context;
import android.os.Build;

import com.jalsatix.virtual.core.SandboxEngine;
import com.jalsatix.virtual.tool.compat.BuildCompat;
import com.jalsatix.virtual.tool.utils.SLog;

import java.util.HashMap;
import java.util.Map;

public final class ComponentRegistry {

    private static final Lazy<ComponentRegistry> sInstance = new Lazy<>(() -> new ComponentRegistry());
    private static final String TAG = "dq";
    /**
     * Keyed by each hook's runtime class, so registering a second hook of the same class replaces
     * the first; getHook looks up that exact class, not a supertype.
     */
    private final Map<Class<? extends Injectable>, Injectable> hooks = new HashMap<>(10);
    /**
     * Guarded by this instance's lock. It is set before any hook is injected, so a second
     * injectAll returns even if the first is still running or failed part way.
     */
    private boolean injected = false;
    /**
     * Static and guarded by the class lock, separately from the injected flag, so hooks are
     * registered at most once per process.
     */
    private static boolean sInitialized;

    private ComponentRegistry() {
    }

    public static ComponentRegistry getInstance() {
        return sInstance.get();
    }

    private void registerHook(Injectable hook) {
        hooks.put(hook.getClass(), hook);
    }

    /**
     * sInitialized is set only after registerHooks returns, under the same lock, so a concurrent
     * call waits for the registration. Once it has completed, later calls return at once.
     */
    private void initOnce() {
        synchronized (ComponentRegistry.class) {
            if (sInitialized) {
                return;
            }
            registerHooks();
            sInitialized = true;
        }
    }

    private void registerHooks() {
        // Only app processes get hooks; the main, system and installer processes get none.
        if (SandboxEngine.get().isMainProcess()) {
            return;
        }
        if (SandboxEngine.get().isSystemProcess() || SandboxEngine.get().isInstallerProcess()) {
            return;
        }
        if (!SandboxEngine.get().isAppProcess()) {
            return;
        }
        registerHook(new AppProcessHook());
        registerHook(new PackageManagerHook());
        registerHook(new SmsHook());
        registerHook(new SubscriptionHook());
        if (Build.VERSION.SDK_INT >= 29) {
            registerHook(new OnsHook());
        }
        registerHook(new NotificationManagerHook());
        registerHook(new LocationManagerHook());
        registerHook(new AccessibilityHook());
        registerHook(new ClipboardHook());
        registerHook(new InputMethodHook());
        registerHook(new TelephonyServiceHook());
        registerHook(new PhoneSubInfoHook());
        registerHook(new AppWidgetHook());
        registerHook(new AccountManagerHook());
        registerHook(new TelephonyRegistryHook());
        registerHook(new SearchHook());
        registerHook(new ContentServiceHook());
        registerHook(new ConnectivityHook());
        registerHook(new BluetoothManagerHook());
        registerHook(new WallpaperManagerHook());
        registerHook(new WifiHook());
        registerHook(new WindowManagerHook());
        registerHook(new DisplayManagerHook());
        registerHook(new PersistentDataBlockHook());
        registerHook(new MmsHook());
        registerHook(new MediaSessionHook());
        registerHook(new JobSchedulerHook());
        registerHook(new RestrictionsHook());
        registerHook(new TelecomServiceHook());
        registerHook(new CameraServiceHook());
        registerHook(new AlarmManagerHook());
        registerHook(new AppOpsHook());
        registerHook(new MediaRouterHook());
        registerHook(new NfcHook());
        registerHook(new UsbHook());
        registerHook(new KeystoreCompatHook());
        registerHook(new StatusBarHook());
        // Each version block only adds hooks newer platforms provide; the order of these blocks
        // does not set the order in which hooks are later injected.
        if (Build.VERSION.SDK_INT >= 22) {
            registerHook(new UsageStatsHook());
            registerHook(new LauncherAppsHook());
        }
        if (Build.VERSION.SDK_INT >= 23) {
            registerHook(new GraphicsStatsHook());
            registerHook(new FingerprintHook());
        }
        if (Build.VERSION.SDK_INT >= 24) {
            registerHook(new ContextHubHook());
            registerHook(new WifiScannerHook());
            registerHook(new DevicePolicyHook());
            registerHook(new BatteryStatsHook());
        }
        if (Build.VERSION.SDK_INT >= 26) {
            registerHook(new StorageStatsHook());
        }
        if (Build.VERSION.SDK_INT >= 28) {
            registerHook(new SystemUpdateHook());
            registerHook(new LockSettingsHook());
        }
        if (Build.VERSION.SDK_INT >= 29) {
            registerHook(new ActivityTaskManagerProxy());
            registerHook(new RoleHook());
            registerHook(new UriGrantsHook());
        }
        if (BuildCompat.isS()) {
            registerHook(new PeopleHook());
            registerHook(new KeystoreServiceHook());
            registerHook(new PermissionCheckerHook());
            registerHook(new PermissionManagerHook());
            registerHook(new MediaMetricsHook());
            registerHook(new SpeechRecognitionHook());
            registerHook(new ContentCaptureHook());
            registerHook(new UwbHook());
        }
        // Vendor hooks are added only when their own probe reports the service present.
        // create returns null otherwise, so a null result simply skips that hook.
        if (SmtOpsHook.isAvailable()) {
            registerHook(new SmtOpsHook());
        }
        if (FlymePermissionHook.isFlymeAvailable()) {
            registerHook(new FlymePermissionHook());
        }
        SecurityPermissionHook xiaomiHook = SecurityPermissionHook.create();
        if (xiaomiHook != null) {
            registerHook(xiaomiHook);
        }
        VivoPermissionHook vivoHook = VivoPermissionHook.create();
        if (vivoHook != null) {
            registerHook(vivoHook);
        }
        if (LegacyPermissionHook.isAvailable()) {
            registerHook(new LegacyPermissionHook());
        }
        // isT limits the locale hook to Android 13 and later.
        if (BuildCompat.isT()) {
            registerHook(new LocaleHook());
        }
    }

    /**
     * Unchecked cast. Returns null when no hook of that exact class is registered, which is always
     * the case in processes where registerHooks added none.
     */
    public <T extends Injectable> T getHook(Class<T> clazz) {
        return (T) hooks.get(clazz);
    }

    /**
     * Unlike injectAll, this does not call initOnce, so before registration the map holds only
     * what startInjection may have added. A failing attach is logged and the loop goes on.
     */
    public void attachAll(Context context) {
        for (Injectable injectable : this.hooks.values()) {
            if (injectable instanceof ProxyContract) {
                try {
                    ((ProxyContract) injectable).attach(context);
                } catch (Throwable e) {
                    SLog.w(TAG, "attach:" + injectable + "\n%s", SLog.getStackTraceString(e));
                }
            }
        }
    }

    /**
     * Adds both hooks to the map outside initOnce and injects only HandlerCallbackInjector here; a
     * later injectAll visits them like any other registered hook.
     */
    public void startInjection() {
        if (SandboxEngine.get().isAppProcess()) {
            registerHook(HandlerCallbackInjector.getInstance());
            registerHook(ActivityThreadHook.getInstance());
            HandlerCallbackInjector.getInstance().inject();
        }
    }

    /**
     * Injects again only a hook that is present and reports isBad. Failures are printed to the
     * stack trace, not rethrown and not logged through SLog.
     */
    public <T extends Injectable> void injectHook(Class<T> clazz) {
        Injectable injectable = getHook(clazz);
        if (injectable != null && injectable.isBad()) {
            try {
                injectable.inject();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    public boolean isInjected() {
        synchronized (this) {
            return this.injected;
        }
    }

    public void injectAll() {
        initOnce();
        // The flag is flipped before any hook is injected, so repeated or concurrent calls return
        // at once and a failed injection is never retried here; injectHook handles a single hook.
        synchronized (this) {
            if (this.injected) {
                return;
            }
            this.injected = true;
        }
        if (this.hooks.size() <= 0) {
            return;
        }
        // HashMap iteration does not follow registration order, so no hook may rely on another
        // being injected first. Hooks that are not ProxyContract are skipped here.
        for (Injectable injectable : this.hooks.values()) {
            try {
                if (injectable instanceof ProxyContract) {
                    ((ProxyContract) injectable).initMethods();
                    injectable.inject();
                }
            } catch (Throwable th) {
                SLog.w(TAG, "inject:" + injectable + "\n%s", SLog.getStackTraceString(th));
            }
        }
    }
}
