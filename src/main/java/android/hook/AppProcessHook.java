/*
 * Proxies the guest's activity manager binder interface and routes each listed method name to a
 * handler. Activity starts and queries about activities, results and tasks go to ActivityHooks.
 * Services, providers, permission checks, receivers, broadcasts and intent senders go to
 * ComponentHooks. Several names share one handler, such as the WithFeature variants. inject first
 * runs the base injection, then writes this proxy into the framework's activity manager singleton.
 */
package android.hook;

/**
 * The guest's IActivityManager ("activity") hook: its activity starts go to the stub slots, and
 * its questions about activities, results and tasks are answered from the sandbox
 * (ActivityHooks); its services, providers, receivers and PendingIntents go through ComponentHooks.
 */
public class AppProcessHook extends BinderInterfaceProxy {

    public AppProcessHook() {
        super("android.app.IActivityManager", "activity");
    }

    @Override
    protected void registerHooks() {
        // startActivityAndWait shares startActivity's handler, so it is redirected in the same way
        // as a plain start.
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
        // getAppTasks is routed to ActivityTaskManagerProxy's handler instead of ActivityHooks.
        add("getAppTasks", ActivityTaskManagerProxy.appTasksProxy);
        add("moveTaskToFront", proxyIndex0);
        add("startService", ComponentHooks.startService);
        add("stopService", ComponentHooks.stopService);
        add("bindService", ComponentHooks.bindService);
        add("bindServiceInstance", ComponentHooks.bindService);
        add("bindIsolatedService", ComponentHooks.bindService);
        add("unbindService", ComponentHooks.unbindService);
        add("peekService", ComponentHooks.peekService);
        add("stopServiceToken", ComponentHooks.stopServiceToken);
        add("setServiceForeground", ComponentHooks.setServiceForeground);
        add("getServices", ComponentHooks.getServices);
        add("checkPermission", ComponentHooks.checkPermission);
        add("checkPermissionForDevice", ComponentHooks.checkPermission);
        add("getContentProvider", ComponentHooks.getContentProvider);
        add("registerReceiver", ComponentHooks.registerReceiver);
        add("registerReceiverWithFeature", ComponentHooks.registerReceiver);
        add("unregisterReceiver", ComponentHooks.unregisterReceiver);
        add("finishReceiver", ComponentHooks.finishReceiver);
        add("broadcastIntent", ComponentHooks.broadcastIntent);
        add("broadcastIntentWithFeature", ComponentHooks.broadcastIntent);
        add("getIntentSender", ComponentHooks.getIntentSender);
        add("getIntentSenderWithFeature", ComponentHooks.getIntentSender);
    }

    /** The framework keeps the activity manager in a singleton; from now on it hands out this proxy. */
    @Override
    public void inject() throws Throwable {
        super.inject();
        // The swap is guarded by a null check on the IActivityManagerSingleton handle; when that
        // handle is absent, only the base injection takes effect.
        if (ActivityManagerHolder.IActivityManagerSingleton != null) {
            Object instance = ActivityManagerHolder.IActivityManagerSingleton.get();
            // mInstance is the field inside the framework's singleton object, so setting it makes
            // later lookups through that singleton return this proxy instead of the real
            // interface.
            SingletonRef.mInstance.set(instance, this.getProxyInterface());
        }
    }
}
