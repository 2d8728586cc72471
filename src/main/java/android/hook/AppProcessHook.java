package android.hook;

/**
 * The guest's IActivityManager ("activity") hook: its activity starts go to the stub slots, and
 * its questions about activities, results and tasks are answered from the sandbox
 * (ActivityHooks).
 */
public class AppProcessHook extends BinderInterfaceProxy {

    public AppProcessHook() {
        super("android.app.IActivityManager", "activity");
    }

    @Override
    protected void registerHooks() {
        add("startActivity", ActivityHooks.startActivity);
        add("startActivityWithFeature", ActivityHooks.startActivity);
        add("startActivityAndWait", ActivityHooks.startActivity);
        add("startActivityAsUser", ActivityHooks.startActivityAsUser);
        add("startActivityAsUserWithFeature", ActivityHooks.startActivityAsUser);
        add("startActivities", ActivityHooks.startActivities);
        add("getCallingActivity", ActivityHooks.getCallingActivity);
        add("getCallingPackage", ActivityHooks.getCallingPackage);
        add("getActivityClassForToken", ActivityHooks.getActivityClassForToken);
        add("overridePendingTransition", ActivityHooks.overridePendingTransition);
        add("finishActivity", ActivityHooks.finishActivity);
        add("activityResumed", ActivityHooks.activityResumed);
        add("activityDestroyed", ActivityHooks.activityDestroyed);
        add("getTasks", ActivityHooks.getTasks);
        add("getFilteredTasks", ActivityHooks.getTasks);
        add("getRecentTasks", ActivityHooks.getRecentTasks);
        add("getAppTasks", ActivityTaskManagerProxy.appTasksProxy);
        add("moveTaskToFront", proxyIndex0);
    }

    /** The framework keeps the activity manager in a singleton; from now on it hands out this proxy. */
    @Override
    public void inject() throws Throwable {
        super.inject();
        if (ActivityManagerHolder.IActivityManagerSingleton != null) {
            Object instance = ActivityManagerHolder.IActivityManagerSingleton.get();
            FieldAccessor.mInstance.set(instance, this.getProxyInterface());
        }
    }
}
