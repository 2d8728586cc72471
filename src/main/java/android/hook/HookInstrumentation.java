/*
 * Extends Instrumentation and forwards each call to one of two instrumentations. Lifecycle
 * callbacks, activity and application creation and every execStartActivity go to
 * activeInstrumentation; monitors, key and pointer injection, profiling and test-run calls go to
 * baseInstrumentation. Before an activity start is forwarded, its intent is passed to the sandbox
 * config's onExecStartActivity with the current app package and user id. The returned intent
 * replaces it unless it is null. The execStartActivity overloads reach the target by reflection
 * through ActivityMethods handles and unwrap InvocationTargetException, so callers see the real
 * start's exception.
 */
package android.hook;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.app.Instrumentation;
import android.app.UiAutomation;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PersistableBundle;
import android.os.UserHandle;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.jalsatix.virtual.core.AppProcess;
import com.jalsatix.virtual.core.SandboxEngine;

import java.lang.reflect.InvocationTargetException;

public class HookInstrumentation extends Instrumentation implements InstrumentationWrapper {
    /**
     * Guards the disabled flag; disable() replaces activeInstrumentation before it sets the flag.
     */
    private final Object lock = new byte[0];
    /**
     * Read only through isDisabled under lock. The forwarding methods never consult it; they read
     * the volatile activeInstrumentation directly.
     */
    private boolean disabled = false;

    protected final Instrumentation baseInstrumentation;
    /**
     * Volatile so a disable() on one thread is seen by forwarding calls on other threads without
     * locking. Within this class only disable reassigns it, always to baseInstrumentation.
     */
    protected volatile Instrumentation activeInstrumentation;

    /**
     * The two may start as different instances; passing the same instance for both makes every
     * call reach it, whichever field a method uses.
     */
    public HookInstrumentation(Instrumentation activeInstrumentation, Instrumentation baseInstrumentation) {
        this.activeInstrumentation = activeInstrumentation;
        this.baseInstrumentation = baseInstrumentation;
    }

    /** The original instrumentation this one wraps. */
    @Override
    public Instrumentation getBase() {
        return baseInstrumentation;
    }

    private Intent rewriteStartIntent(Intent intent) {
        // A null result from the config means keep the original intent, so the start always
        // receives either the rewritten intent or the one it was given.
        Intent res = SandboxEngine.getConfig().onExecStartActivity(intent, AppProcess.getAppPackage(), AppProcess.getAppUserId());
        return res != null ? res : intent;
    }

    @Override
    public ActivityMonitor addMonitor(IntentFilter filter, ActivityResult result, boolean block) {
        // Monitors are registered on baseInstrumentation, and checkMonitorHit, waitForMonitor and
        // removeMonitor use the same instance, so a monitor added here is found there whatever
        // activeInstrumentation is.
        return baseInstrumentation.addMonitor(filter, result, block);
    }

    @Override
    public ActivityMonitor addMonitor(String className, ActivityResult result, boolean block) {
        // The class-name form of addMonitor also goes to base, so monitors of both kinds live on
        // one instance.
        return baseInstrumentation.addMonitor(className, result, block);
    }

    @Override
    public void addMonitor(ActivityMonitor monitor) {
        baseInstrumentation.addMonitor(monitor);
    }

    @Override
    public void callActivityOnCreate(Activity activity, Bundle icicle) {
        // Lifecycle callbacks go to whichever instrumentation is current at call time; after
        // disable they reach baseInstrumentation with no further change here.
        activeInstrumentation.callActivityOnCreate(activity, icicle);
    }

    @Override
    public void callActivityOnCreate(Activity activity, Bundle icicle, PersistableBundle persistentState) {
        // Each PersistableBundle overload maps to the matching overload on the target, so a target
        // that overrides only one form still sees its own entry point.
        activeInstrumentation.callActivityOnCreate(activity, icicle, persistentState);
    }

    @Override
    public void callActivityOnDestroy(Activity activity) {
        activeInstrumentation.callActivityOnDestroy(activity);
    }

    @Override
    public void callActivityOnNewIntent(Activity activity, Intent intent) {
        activeInstrumentation.callActivityOnNewIntent(activity, intent);
    }

    @Override
    public void callActivityOnPause(Activity activity) {
        activeInstrumentation.callActivityOnPause(activity);
    }

    @Override
    public void callActivityOnPostCreate(Activity activity, Bundle icicle) {
        activeInstrumentation.callActivityOnPostCreate(activity, icicle);
    }

    @Override
    public void callActivityOnPostCreate(Activity activity, Bundle icicle, PersistableBundle persistentState) {
        activeInstrumentation.callActivityOnPostCreate(activity, icicle, persistentState);
    }

    @Override
    public void callActivityOnRestart(Activity activity) {
        activeInstrumentation.callActivityOnRestart(activity);
    }

    @Override
    public void callActivityOnRestoreInstanceState(Activity activity, Bundle savedInstanceState) {
        activeInstrumentation.callActivityOnRestoreInstanceState(activity, savedInstanceState);
    }

    @Override
    public void callActivityOnRestoreInstanceState(Activity activity, Bundle savedInstanceState, PersistableBundle persistentState) {
        activeInstrumentation.callActivityOnRestoreInstanceState(activity, savedInstanceState, persistentState);
    }

    @Override
    public void callActivityOnResume(Activity activity) {
        activeInstrumentation.callActivityOnResume(activity);
    }

    @Override
    public void callActivityOnSaveInstanceState(Activity activity, Bundle outState) {
        activeInstrumentation.callActivityOnSaveInstanceState(activity, outState);
    }

    @Override
    public void callActivityOnSaveInstanceState(Activity activity, Bundle outState, PersistableBundle outPersistentState) {
        activeInstrumentation.callActivityOnSaveInstanceState(activity, outState, outPersistentState);
    }

    @Override
    public void callActivityOnStart(Activity activity) {
        activeInstrumentation.callActivityOnStart(activity);
    }

    @Override
    public void callActivityOnStop(Activity activity) {
        activeInstrumentation.callActivityOnStop(activity);
    }

    @Override
    public void callActivityOnUserLeaving(Activity activity) {
        activeInstrumentation.callActivityOnUserLeaving(activity);
    }

    @Override
    public void callApplicationOnCreate(Application app) {
        // Application onCreate follows activeInstrumentation, unlike onCreate(Bundle), the
        // instrumentation's own start-up, which goes to base.
        activeInstrumentation.callApplicationOnCreate(app);
    }

    @Override
    public boolean checkMonitorHit(ActivityMonitor monitor, int minHits) {
        // Hit counting reads the monitor as tracked by base, the instance the addMonitor methods
        // registered it with.
        return baseInstrumentation.checkMonitorHit(monitor, minHits);
    }

    public void disable() {
        synchronized (lock) {
            // This class offers no way back; once disabled, the wrapper forwards everything to
            // baseInstrumentation for the rest of its life.
            activeInstrumentation = baseInstrumentation;
            disabled = true;
        }
    }

    @Override
    public void endPerformanceSnapshot() {
        baseInstrumentation.endPerformanceSnapshot();
    }

    public ActivityResult execStartActivity(Context who, IBinder contextThread, IBinder token, Activity target,
                                            Intent intent, int requestCode) throws Throwable {
        try {
            // rewriteStartIntent runs before the reflective call, so the target sees the rewritten
            // intent; requestCode and the other arguments pass through unchanged.
            return ActivityMethods.execStartActivity_A_I_i.callWithException(
                    activeInstrumentation, who, contextThread, token, target, rewriteStartIntent(intent), requestCode);
        } catch (InvocationTargetException e) {
            // The target exception is what the real execStartActivity threw, so the caller's own
            // catch clauses, for example for ActivityNotFoundException, still match it.
            throw e.getTargetException();
        } catch (RuntimeException e) {
            // Runtime exceptions raised by the reflective helper itself leave here unchanged,
            // before the broader Exception clause can see them.
            throw e;
        } catch (Exception e) {
            // Any other checked exception from the reflective call goes on as well: null would
            // tell the caller the start went through.
            throw e;
        }
    }

    /**
     * The framework's execStartActivity declares no checked exception, so what the real start
     * threw goes on unchecked.
     */
    static RuntimeException rethrow(Throwable t) {
        // Errors are thrown directly, so for example an OutOfMemoryError keeps its type; callers
        // write throw rethrow(t), so each catch branch ends in a throw.
        if (t instanceof Error) {
            throw (Error) t;
        }
        // A checked exception such as IOException comes back as a RuntimeException whose cause is
        // the original; a RuntimeException is returned as it is.
        return t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t);
    }

    @Override
    public ActivityResult execStartActivity(Context who, IBinder contextThread, IBinder token, Activity target,
                                            Intent intent, int requestCode, Bundle options) {
        try {
            // Each catch ends in throw rethrow(...). An Error from the real start therefore stays
            // an Error, and a checked exception is wrapped exactly once.
            return ActivityMethods.execStartActivity_A_I_i_B.callWithException(
                    activeInstrumentation, who, contextThread, token, target, rewriteStartIntent(intent), requestCode, options);
        } catch (InvocationTargetException e) {
            throw rethrow(e.getTargetException());
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw rethrow(e);
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    public ActivityResult execStartActivity(Context who, IBinder contextThread, IBinder token, Activity target,
                                            Intent intent, int requestCode, Bundle options, UserHandle user) throws Throwable {
        try {
            // Same path as the six-argument overload, with options and user appended; only the
            // intent is rewritten, and user is passed as given.
            return ActivityMethods.execStartActivity_A_I_i_B_U.callWithException(
                    activeInstrumentation, who, contextThread, token, target, rewriteStartIntent(intent), requestCode, options, user);
        } catch (InvocationTargetException e) {
            throw e.getTargetException();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw e;
        }
    }

    public ActivityResult execStartActivity(Context who, IBinder contextThread, IBinder token, Fragment target,
                                            Intent intent, int requestCode) throws Throwable {
        try {
            // Fragment-targeted starts use their own ActivityMethods handle but share the same
            // intent rewrite and exception unwrapping.
            return ActivityMethods.execStartActivity_F_I_i.callWithException(
                    activeInstrumentation, who, contextThread, token, target, rewriteStartIntent(intent), requestCode);
        } catch (InvocationTargetException e) {
            throw e.getTargetException();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw e;
        }
    }

    public ActivityResult execStartActivity(Context who, IBinder contextThread, IBinder token, Fragment target,
                                            Intent intent, int requestCode, Bundle options) throws Throwable {
        try {
            return ActivityMethods.execStartActivity_F_I_i_B.callWithException(
                    activeInstrumentation, who, contextThread, token, target, rewriteStartIntent(intent), requestCode, options);
        } catch (InvocationTargetException e) {
            throw e.getTargetException();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw e;
        }
    }

    @Override
    public ActivityResult execStartActivity(Context who, IBinder contextThread, IBinder token, String target,
                                            Intent intent, int requestCode, Bundle options) {
        try {
            // The String-target overloads override framework methods, so, like the Activity
            // overload with options, they route failures through rethrow.
            return ActivityMethods.execStartActivity_S_I_i_B.callWithException(
                    activeInstrumentation, who, contextThread, token, target, rewriteStartIntent(intent), requestCode, options);
        } catch (InvocationTargetException e) {
            throw rethrow(e.getTargetException());
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw rethrow(e);
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    @Override
    public ActivityResult execStartActivity(Context who, IBinder contextThread, IBinder token, String target,
                                            Intent intent, int requestCode, Bundle options, UserHandle user) {
        try {
            // The user handle is forwarded untouched; the app user id only informs how the intent
            // is rewritten.
            return ActivityMethods.execStartActivity_S_I_i_B_U.callWithException(
                    activeInstrumentation, who, contextThread, token, target, rewriteStartIntent(intent), requestCode, options, user);
        } catch (InvocationTargetException e) {
            throw rethrow(e.getTargetException());
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw rethrow(e);
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    @Override
    public void finish(int resultCode, Bundle results) {
        // finish, sendStatus and the other test-run calls always use baseInstrumentation, so
        // disabling changes nothing for them.
        baseInstrumentation.finish(resultCode, results);
    }

    @Override
    public Bundle getAllocCounts() {
        return baseInstrumentation.getAllocCounts();
    }

    @Override
    public Bundle getBinderCounts() {
        return baseInstrumentation.getBinderCounts();
    }

    @Override
    public ComponentName getComponentName() {
        return baseInstrumentation.getComponentName();
    }

    @Override
    public Context getContext() {
        return baseInstrumentation.getContext();
    }

    @Override
    public Context getTargetContext() {
        return baseInstrumentation.getTargetContext();
    }

    @Override
    public UiAutomation getUiAutomation() {
        return baseInstrumentation.getUiAutomation();
    }

    @Override
    public boolean invokeContextMenuAction(Activity targetActivity, int id, int flag) {
        return baseInstrumentation.invokeContextMenuAction(targetActivity, id, flag);
    }

    @Override
    public boolean invokeMenuActionSync(Activity targetActivity, int id, int flag) {
        return baseInstrumentation.invokeMenuActionSync(targetActivity, id, flag);
    }

    public boolean isDisabled() {
        // Taken under the same lock as disable's write; the flag only ever moves from false to
        // true.
        synchronized (lock) {
            return disabled;
        }
    }

    @Override
    public boolean isProfiling() {
        return baseInstrumentation.isProfiling();
    }

    @Override
    public Activity newActivity(Class<?> clazz, Context context, IBinder token, Application application,
                                Intent intent, ActivityInfo info, CharSequence title, Activity parent,
                                String id, Object lastNonConfigurationInstance)
            throws InstantiationException, IllegalAccessException {
        // Activity creation follows activeInstrumentation, so the current instance instantiates
        // the Activity class, and its checked exceptions propagate as declared.
        return activeInstrumentation.newActivity(clazz, context, token, application, intent, info,
                title, parent, id, lastNonConfigurationInstance);
    }

    @Override
    public Activity newActivity(ClassLoader cl, String className, Intent intent)
            throws InstantiationException, IllegalAccessException, ClassNotFoundException {
        return activeInstrumentation.newActivity(cl, className, intent);
    }

    @Override
    public Application newApplication(ClassLoader cl, String className, Context context)
            throws InstantiationException, IllegalAccessException, ClassNotFoundException {
        // Application creation follows activeInstrumentation as well, so the current instance
        // constructs the app's Application.
        return activeInstrumentation.newApplication(cl, className, context);
    }

    @Override
    public void onCreate(Bundle arguments) {
        baseInstrumentation.onCreate(arguments);
    }

    @Override
    public void onDestroy() {
        baseInstrumentation.onDestroy();
    }

    @Override
    public boolean onException(Object obj, Throwable e) {
        // The base instance decides whether an exception counts as handled, even while another
        // instrumentation is active.
        return baseInstrumentation.onException(obj, e);
    }

    @Override
    public void onStart() {
        baseInstrumentation.onStart();
    }

    @Override
    public void removeMonitor(ActivityMonitor monitor) {
        baseInstrumentation.removeMonitor(monitor);
    }

    @Override
    public void runOnMainSync(Runnable runner) {
        // Runnables are posted and awaited through base; the active instance takes no part.
        baseInstrumentation.runOnMainSync(runner);
    }

    @Override
    public void sendCharacterSync(int keyCode) {
        baseInstrumentation.sendCharacterSync(keyCode);
    }

    @Override
    public void sendKeyDownUpSync(int key) {
        baseInstrumentation.sendKeyDownUpSync(key);
    }

    @Override
    public void sendKeySync(KeyEvent event) {
        baseInstrumentation.sendKeySync(event);
    }

    @Override
    public void sendPointerSync(MotionEvent event) {
        baseInstrumentation.sendPointerSync(event);
    }

    @Override
    public void sendStatus(int resultCode, Bundle results) {
        baseInstrumentation.sendStatus(resultCode, results);
    }

    @Override
    public void sendStringSync(String text) {
        baseInstrumentation.sendStringSync(text);
    }

    @Override
    public void sendTrackballEventSync(MotionEvent event) {
        baseInstrumentation.sendTrackballEventSync(event);
    }

    @Override
    public void setAutomaticPerformanceSnapshots() {
        baseInstrumentation.setAutomaticPerformanceSnapshots();
    }

    @Override
    public void setInTouchMode(boolean inTouch) {
        baseInstrumentation.setInTouchMode(inTouch);
    }

    @Override
    public void start() {
        baseInstrumentation.start();
    }

    @Override
    public Activity startActivitySync(Intent intent) {
        // Unlike execStartActivity, this goes to base, and its intent is not passed through
        // rewriteStartIntent.
        return baseInstrumentation.startActivitySync(intent);
    }

    @Override
    public void startPerformanceSnapshot() {
        baseInstrumentation.startPerformanceSnapshot();
    }

    @Override
    public void startProfiling() {
        baseInstrumentation.startProfiling();
    }

    @Override
    public void stopProfiling() {
        baseInstrumentation.stopProfiling();
    }

    @Override
    public void waitForIdle(Runnable recipient) {
        baseInstrumentation.waitForIdle(recipient);
    }

    @Override
    public void waitForIdleSync() {
        baseInstrumentation.waitForIdleSync();
    }

    @Override
    public Activity waitForMonitor(ActivityMonitor monitor) {
        return baseInstrumentation.waitForMonitor(monitor);
    }

    @Override
    public Activity waitForMonitorWithTimeout(ActivityMonitor monitor, long timeOut) {
        // Waits on base, the same instance the monitor was registered with; timeOut is passed on
        // in milliseconds as given.
        return baseInstrumentation.waitForMonitorWithTimeout(monitor, timeOut);
    }
}
