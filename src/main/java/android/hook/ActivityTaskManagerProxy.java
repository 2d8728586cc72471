/*
 * Hooks the "activity_task" service binder so that activity starts, task queries and finish calls
 * go through ActivityHooks and the virtual activity manager. registerHooks adds entries by
 * platform level: recent tasks from Q, root task infos and the activity client controller from S,
 * and game-session starts from T. getAppTasks hands back each IAppTask binder re-wrapped, so
 * startActivity is redirected and getTaskInfo results are rewritten. inject puts this proxy into
 * the service singleton.
 */
package android.hook;

import android.app.ActivityManager;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.util.Log;

import com.jalsatix.virtual.core.api.VActivityManager;
import com.jalsatix.virtual.models.AppTaskInfo;
import com.jalsatix.virtual.tool.compat.BuildCompat;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

public class ActivityTaskManagerProxy extends BinderInterfaceProxy {

    public ActivityTaskManagerProxy() {
        super("android.app.IActivityTaskManager", "activity_task");
    }

    /**
     * Calls the base with sanitized package arguments, then replaces each returned task binder
     * with a new local Binder holding a proxy of the IAppTask type. Calls on that proxy go to the
     * original interface unless one of the cases below handles them.
     */
    static final MethodInvoker appTasksProxy = new MethodInvoker() {
        @Override
        public Object call(Object who, Method method, Object... args) throws Throwable {
            ArgFixer.sanitizePackageArgs(args);
            List<IBinder> appTasks = (List<IBinder>) method.invoke(who, args);
            List<IBinder> newAppTasks = new ArrayList<>();
            for (IBinder appTask : appTasks) {
                IInterface old = AppTaskStub.Stub.asInterface.call(appTask);
                // The Binder is created before the proxy so the handler can capture it and return
                // it from asBinder. Code holding the interface therefore keeps reaching this proxy
                // and not the original task.
                Binder replaced = new Binder();
                replaced.attachInterface((IInterface) Proxy.newProxyInstance(AppTaskStub.TYPE.getClassLoader(),
                        new Class[]{AppTaskStub.TYPE}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        if ("asBinder".equals(method.getName())) {
                            return replaced;
                        }
                        if ("toString".equals(method.getName())) {
                            return old.toString();
                        }
                        // moveToFront only gets its package arguments sanitized, then falls
                        // through to the final invoke on the original interface.
                        if ("moveToFront".equals(method.getName())) {
                            ArgFixer.sanitizePackageArgs(args);
                        } else if ("startActivity".equals(method.getName())) {
                            IBinder who = (IBinder) args[0];
                            // (whoThread, callingPackage, [callingFeatureId from R,] intent, resolvedType, options)
                            int intentIndex = ArgFinder.indexOfFirst(args, Intent.class);
                            Intent intent = (Intent) args[intentIndex];
                            String resolvedType = (String) args[intentIndex + 1];
                            Bundle bOptions = (Bundle) args[intentIndex + 2];
                            // This start never reaches the original IAppTask; it is issued by the
                            // virtual activity manager under the app user id.
                            return VActivityManager.get().startActivity(intent, resolvedType, null, who, bOptions, null, 0, getAppUserId());
                        } else if ("getTaskInfo".equals(method.getName())) {
                            Object taskInfo = method.invoke(old, args);
                            if (taskInfo != null) {
                                if (taskInfo instanceof ActivityManager.RecentTaskInfo) {
                                    ActivityManager.RecentTaskInfo recentTask = (ActivityManager.RecentTaskInfo) taskInfo;
                                    final int taskId;
                                    // From API 29 the task id is read from taskId; earlier levels
                                    // read it from id.
                                    if (Build.VERSION.SDK_INT >= 29) {
                                        taskId = recentTask.taskId;
                                    } else {
                                        taskId = recentTask.id;
                                    }
                                    // When the virtual manager knows the task, its activities and
                                    // base intent replace the host-side values in the returned
                                    // info; otherwise the info is returned untouched.
                                    AppTaskInfo appTaskInfo = VActivityManager.get().getTaskInfo(taskId);
                                    if (appTaskInfo != null) {
                                        // Errors are swallowed so the task info is still returned
                                        // if copying fails, for example when a null base intent
                                        // makes setExtrasClassLoader throw.
                                        try {
                                            recentTask.origActivity = appTaskInfo.baseActivity;
                                            recentTask.baseIntent = appTaskInfo.baseIntent;
                                            recentTask.baseIntent.setExtrasClassLoader(HostEnvironment.get().getClassLoader());
                                        } catch (Throwable e) {
                                        }
                                        // Top and base activities are copied only from API 23, and
                                        // the top activity's flattened name is also stored in the
                                        // base intent as the "origin_topActivity" extra.
                                        if (Build.VERSION.SDK_INT >= 23) {
                                            try {
                                                recentTask.topActivity = appTaskInfo.topActivity;
                                                recentTask.baseActivity = appTaskInfo.baseActivity;
                                                recentTask.baseIntent.putExtra("origin_topActivity", recentTask.topActivity.flattenToString());
                                            } catch (Throwable e) {
                                            }
                                        }

                                    }
                                } else {
                                    // Results of any other type are only logged and returned
                                    // unchanged.
                                    Log.e("kk-test", "getTaskInfo:" + taskInfo);
                                }
                            }
                            return taskInfo;
                        }
                        return method.invoke(old, args);
                    }
                }), "android.app.IAppTask");
                newAppTasks.add(replaced);
            }
            return newAppTasks;
        }
    };

    /**
     * Sanitizes package arguments, the uid at index 4 and the last user id, then returns
     * START_RESULT without calling the service.
     */
    protected final MethodInvoker gameSessionProxy = new MethodInvoker() {
        @Override
        public Object call(Object who, Method method, Object... args) throws Throwable {
            ArgFixer.sanitizePackageArgs(args);
            ArgFixer.sanitizeUidAt(args, 4);
            ArgFixer.sanitizeUserIdArgsReversed(args);
            return ResultCodes.START_RESULT;
        }
    };

    /**
     * Calls the base and wraps the returned controller with ActivityManagerProxy.wrap. Controllers
     * sharing a binder therefore come back as the same cached proxy, and a null result stays null.
     */
    private static Object wrapReturnedController(Object object, Method method, Object[] args) throws Throwable {
        return ActivityManagerProxy.wrap((IInterface) method.invoke(object, args));
    }

    protected final MethodInvoker activityClientControllerProxy = (object, method, args) -> wrapReturnedController(object, method, args);

    @Override
    protected void registerHooks() {
        add("startActivities", ActivityHooks.startActivities);
        add("startActivityAsUser", ActivityHooks.startActivityAsUser);
        add("getCallingActivity", ActivityHooks.getCallingActivity);
        add("setTaskDescription", ActivityHooks.setTaskDescription);

        add("getTasks", ActivityHooks.getTasks);
        // Filtered task queries share the getTasks hook.
        add("getFilteredTasks", ActivityHooks.getTasks);
        add("getCallingPackage", ActivityHooks.getCallingPackage);
        add("overridePendingTransition", ActivityHooks.overridePendingTransition);
        add("getActivityClassForToken", ActivityHooks.getActivityClassForToken);
        // Answers 0 without reaching the service.
        add("startNextMatchingActivity", returnZero);

        add("startActivity", ActivityHooks.startActivity);
        add("startVoiceActivity", ActivityHooks.startActivity);
        add("startActivityAsCaller", ActivityHooks.startActivity);
        add("startActivityWithConfig", ActivityHooks.startActivity);
        add("startActivityAndWait", ActivityHooks.startActivity);
        add("activityResumed", ActivityHooks.activityResumed);
        add("activityDestroyed", ActivityHooks.activityDestroyed);

        add("finishActivity", ActivityHooks.finishActivity);
        add("finishActivityAffinity", ActivityHooks.finishActivityAffinity);

        add("getAppTasks", appTasksProxy);
        add("moveTaskToFront", proxyIndex0);

        if (BuildCompat.isQ()) {
            add("getRecentTasks", ActivityHooks.getRecentTasks);
        }

        if (BuildCompat.isS()) {
            add("getAllRootTaskInfos", ActivityHooks.getAllRootTaskInfos);
            add("getAllRootTaskInfosOnDisplay", ActivityHooks.getAllRootTaskInfos);
            add("getActivityClientController", activityClientControllerProxy);
        }

        if (BuildCompat.isT()) {
            add("startActivityFromGameSession", gameSessionProxy);
        }
    }

    @Override
    public void inject() throws Throwable {
        super.inject();
        // The singleton's instance field is overwritten with this proxy, so later lookups through
        // that singleton get the hooked interface; nothing changes if the singleton handle is
        // absent.
        if (ActivityTaskManagerHolder.IActivityTaskManagerSingleton != null) {
            Object instance = ActivityTaskManagerHolder.IActivityTaskManagerSingleton.get();
            SingletonRef.mInstance.set(instance, this.getProxyInterface());
        }
    }
}
