/*
 * Instrumentation subclass that the hook installs on the main thread; it forwards each callback to
 * HookInstrumentation and adds sandbox work around activity and application creation. Before an
 * activity's onCreate, unless disabled, it re-asserts the hooks, injects fields, and applies the
 * theme and screen orientation declared in the activity's ActivityInfo. After each resume it syncs
 * Parcel creators, and newActivity falls back to the base Instrumentation when a class is not
 * found. Once a later injection disables this proxy, the pre- and post-create steps and the
 * newActivity fallback are skipped.
 */
package android.hook;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PersistableBundle;
import android.os.UserHandle;

public final class InstrumentationProxy extends HookInstrumentation {
    public InstrumentationProxy(Instrumentation activeInstrumentation, Instrumentation baseInstrumentation) {
        super(activeInstrumentation, baseInstrumentation);
    }

    /**
     * Resets hooks first so the main-thread instrumentation and handler callback are in place
     * before field injection and theme setup run for this activity.
     */
    private void applyActivityInfo(Activity activity, Bundle bundle) {
        ActivityThreadHook.resetHooks();
        FieldInjector.injectActivity(activity);
        ActivityThemeHelper.onActivityPreCreate(activity);
        ActivityInfo info = ActivityInfoReflect.mActivityInfo.get(activity);
        if (bundle != null) {
            // Gives the saved-state bundle the activity's class loader so Parcelables of the app's
            // own classes can be unparcelled during onCreate.
            bundle.setClassLoader(activity.getClassLoader());
        }
        if (info != null) {
            // A theme of 0 means none was declared, so the activity keeps its default theme.
            if (info.theme != 0) {
                activity.setTheme(info.theme);
            }
            // Applies only when the activity has not requested an orientation yet (UNSPECIFIED),
            // ActivityInfo declares one, and the two differ; e.g. requested UNSPECIFIED with
            // declared LANDSCAPE is applied, while any already requested orientation skips the
            // whole block.
            if (!(activity.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED || info.screenOrientation == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED || activity.getRequestedOrientation() == info.screenOrientation)) {
                ResultCodes.applyOrientation(activity, info.screenOrientation);
                // The live Configuration's orientation field is overwritten in place, so code
                // reading it during onCreate sees the new orientation.
                Configuration configuration = activity.getResources().getConfiguration();
                boolean orientationChanged = true;
                if (isLandscapeOrientation(info.screenOrientation)) {
                    if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        orientationChanged = false;
                    }
                    configuration.orientation = Configuration.ORIENTATION_LANDSCAPE;
                } else {
                    if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                        orientationChanged = false;
                    }
                    configuration.orientation = Configuration.ORIENTATION_PORTRAIT;
                }
                // Sleeps 800 ms on the calling thread, but only when the configuration orientation
                // had to be flipped; an interrupt is swallowed.
                if (orientationChanged) {
                    try {
                        Thread.sleep(800);
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    /**
     * Only these four landscape constants count as landscape; any other value, including sensor or
     * unspecified, is treated as portrait by applyActivityInfo.
     */
    private boolean isLandscapeOrientation(int orientation) {
        return orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE || orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                || orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE || orientation == ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE;
    }

    @Override
    public void callActivityOnCreate(Activity activity, Bundle bundle) {
        // Setup runs before the real onCreate and the post-create theme step after it, so the
        // theme helper brackets the activity's own code.
        if (!isDisabled()) {
            applyActivityInfo(activity, bundle);
        }
        super.callActivityOnCreate(activity, bundle);
        if (!isDisabled()) {
            ActivityThemeHelper.onActivityPostCreate(activity);
        }
    }

    @Override
    public void callActivityOnCreate(Activity activity, Bundle bundle, PersistableBundle persistableBundle) {
        // This overload does the pre-create setup but has no post-create theme step.
        if (!isDisabled()) {
            applyActivityInfo(activity, bundle);
        }
        super.callActivityOnCreate(activity, bundle, persistableBundle);
    }

    @Override
    public void callActivityOnDestroy(Activity activity) {
        super.callActivityOnDestroy(activity);
    }

    @Override
    public void callActivityOnPause(Activity activity) {
        super.callActivityOnPause(activity);
    }

    @Override
    public void callActivityOnResume(Activity activity) {
        super.callActivityOnResume(activity);
        // Creators are synced after every resume, after the activity's own onResume has run.
        ParcelCompat.syncCreators();
    }

    @Override
    public void callActivityOnStart(Activity activity) {
        super.callActivityOnStart(activity);
    }

    @Override
    public void callApplicationOnCreate(Application application) {
        if (!isDisabled()) {
            // Hooks are re-asserted before the application's onCreate so its own code runs with
            // them installed.
            ActivityThreadHook.resetHooks();
        }
        super.callApplicationOnCreate(application);
    }

    @Override
    public Instrumentation.ActivityResult execStartActivity(Context who, IBinder contextThread, IBinder token, Activity target, Intent intent, int requestCode) throws Throwable {
        return super.execStartActivity(who, contextThread, token, target, intent, requestCode);
    }

    @Override
    public Instrumentation.ActivityResult execStartActivity(Context who, IBinder contextThread, IBinder token, Activity target, Intent intent, int requestCode, Bundle options) {
        return super.execStartActivity(who, contextThread, token, target, intent, requestCode, options);
    }

    @Override
    public Instrumentation.ActivityResult execStartActivity(Context who, IBinder contextThread, IBinder token, Activity target, Intent intent, int requestCode, Bundle options, UserHandle user) throws Throwable {
        return super.execStartActivity(who, contextThread, token, target, intent, requestCode, options, user);
    }

    @Override
    public Instrumentation.ActivityResult execStartActivity(Context who, IBinder contextThread, IBinder token, Fragment target, Intent intent, int requestCode) throws Throwable {
        return super.execStartActivity(who, contextThread, token, target, intent, requestCode);
    }

    @Override
    public Instrumentation.ActivityResult execStartActivity(Context who, IBinder contextThread, IBinder token, Fragment target, Intent intent, int requestCode, Bundle options) throws Throwable {
        return super.execStartActivity(who, contextThread, token, target, intent, requestCode, options);
    }

    @Override
    public Instrumentation.ActivityResult execStartActivity(Context who, IBinder contextThread, IBinder token, String target, Intent intent, int requestCode, Bundle options) {
        return super.execStartActivity(who, contextThread, token, target, intent, requestCode, options);
    }

    @Override
    public Instrumentation.ActivityResult execStartActivity(Context who, IBinder contextThread, IBinder token, String target, Intent intent, int requestCode, Bundle options, UserHandle user) {
        return super.execStartActivity(who, contextThread, token, target, intent, requestCode, options, user);
    }

    @Override
    public Activity newActivity(Class<?> cls, Context context, IBinder token, Application application, Intent intent, ActivityInfo activityInfo, CharSequence title, Activity parent, String id, Object lastNonConfigurationInstance) throws InstantiationException, IllegalAccessException {
        return super.newActivity(cls, context, token, application, intent, activityInfo, title, parent, id, lastNonConfigurationInstance);
    }

    @Override
    public Activity newActivity(ClassLoader classLoader, String className, Intent intent) throws InstantiationException, IllegalAccessException, ClassNotFoundException {
        // When disabled there is no fallback and a ClassNotFoundException propagates to the
        // caller.
        if (isDisabled()) {
            return super.newActivity(classLoader, className, intent);
        }
        try {
            return super.newActivity(classLoader, className, intent);
        } catch (ClassNotFoundException e) {
            // Retries with the base Instrumentation using the same loader and class name; if that
            // also fails, its exception propagates.
            return this.baseInstrumentation.newActivity(classLoader, className, intent);
        }
    }
}
