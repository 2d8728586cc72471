package android.hook;

import android.app.TaskInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ParceledListSlice;
import android.os.IBinder;

import com.jalsatix.virtual.core.AppProcess;
import com.jalsatix.virtual.core.api.VActivityManager;
import com.jalsatix.virtual.models.AppTaskInfo;

import java.util.Iterator;
import java.util.List;

/**
 * The activity invokers that the guest's IActivityManager (AppProcessHook), IActivityTaskManager
 * (ActivityTaskManagerProxy) and IActivityClientController (ActivityManagerProxy) hooks share. A
 * guest activity runs in a stub slot, so the system knows it by the stub: starts are sent to the
 * slot, and the guest's questions about its activities and tasks are answered by the sandbox.
 */
public final class ActivityHooks {

    private ActivityHooks() {
    }

    @SuppressWarnings("unchecked")
    private static <T> T argAt(Object[] args, int index, Class<T> type) {
        return index >= 0 && index < args.length && type.isInstance(args[index]) ? (T) args[index] : null;
    }

    /**
     * The start of a sandbox activity becomes the start of its stub slot; a host intent, a visible
     * outside app's or one that no sandbox activity takes goes out as it is.
     */
    private static Intent toStubIntent(Intent intent, String resolvedType, IBinder resultTo, String resultWho, int requestCode) {
        if (intent == null || MethodHookBase.isAlwaysOutside(intent)) {
            return null;
        }
        return VActivityManager.get().getStartIntent(intent, resolvedType, null, resultTo, resultWho, requestCode,
                AppProcess.getAppUserId());
    }

    /**
     * startActivity(caller, callingPackage, [featureId,] intent, resolvedType, resultTo, resultWho,
     * requestCode, ...) and its forms: the intent becomes the stub slot's, whose resolved type is
     * none, and the calling package the host's; resultTo and requestCode stay, so the system
     * brings the result back.
     */
    static final MethodInvoker startActivity = (who, method, args) -> {
        int index = ArgFinder.indexOfFirst(args, Intent.class);
        if (index >= 0) {
            Integer requestCode = argAt(args, index + 4, Integer.class);
            Intent stub = toStubIntent((Intent) args[index], argAt(args, index + 1, String.class),
                    argAt(args, index + 2, IBinder.class), argAt(args, index + 3, String.class),
                    requestCode != null ? requestCode : -1);
            if (stub != null) {
                args[index] = stub;
                if (argAt(args, index + 1, String.class) != null) {
                    args[index + 1] = null;
                }
            }
        }
        ArgFixer.sanitizePackageArgs(args);
        return method.invoke(who, args);
    };

    /** As startActivity, for the user the last int names. */
    static final MethodInvoker startActivityAsUser = (who, method, args) -> {
        ArgFixer.sanitizeUserIdArgsReversed(args);
        return startActivity.call(who, method, args);
    };

    /** startActivities(caller, callingPackage, [featureId,] intents, resolvedTypes, resultTo, ...). */
    static final MethodInvoker startActivities = (who, method, args) -> {
        int index = ArgFinder.indexOfFirst(args, Intent[].class);
        Intent[] intents = index >= 0 ? (Intent[]) args[index] : new Intent[0];
        String[] resolvedTypes = argAt(args, index + 1, String[].class);
        for (int i = 0; i < intents.length; i++) {
            Intent stub = toStubIntent(intents[i], resolvedTypes != null ? resolvedTypes[i] : null, null, null, -1);
            if (stub != null) {
                intents[i] = stub;
                if (resolvedTypes != null) {
                    resolvedTypes[i] = null;
                }
            }
        }
        ArgFixer.sanitizePackageArgs(args);
        ArgFixer.sanitizeUserIdArgsReversed(args);
        return method.invoke(who, args);
    };

    /** (token): the guest activity that started this one for a result. */
    static final MethodInvoker getCallingActivity = (who, method, args) -> {
        ComponentName caller = VActivityManager.get().getCallingActivity((IBinder) args[0]);
        return caller != null ? caller : method.invoke(who, args);
    };

    static final MethodInvoker getCallingPackage = (who, method, args) -> {
        String caller = VActivityManager.get().getCallingPackage((IBinder) args[0]);
        return caller != null ? caller : method.invoke(who, args);
    };

    /** (token): the guest activity, not its stub. */
    static final MethodInvoker getActivityClassForToken = (who, method, args) -> {
        ComponentName component = VActivityManager.get().getActivityComponent((IBinder) args[0]);
        return component != null ? component : method.invoke(who, args);
    };

    /** (token, packageName, enterAnim, exitAnim, ...): a guest's animations are not the system's to load. */
    static final MethodInvoker overridePendingTransition = (who, method, args) -> {
        if (MethodHookBase.isAppInstalled(argAt(args, 1, String.class))) {
            return null;
        }
        return method.invoke(who, args);
    };

    /** (token, resultCode, data, finishTask): the result goes to the sandbox before the activity finishes. */
    static final MethodInvoker finishActivity = (who, method, args) -> {
        Integer resultCode = argAt(args, 1, Integer.class);
        VActivityManager.get().onFinishActivity((IBinder) args[0], resultCode != null ? resultCode : 0,
                argAt(args, 2, Intent.class));
        return method.invoke(who, args);
    };

    /** The system finishes the stub activities of the task; the sandbox forgets them as each is destroyed. */
    static final MethodInvoker finishActivityAffinity = (who, method, args) -> method.invoke(who, args);

    /** The guest's task label and colours apply to its stub's task as they are. */
    static final MethodInvoker setTaskDescription = (who, method, args) -> method.invoke(who, args);

    /** The orientation the guest asks for applies to its stub as it is. */
    static final MethodInvoker setRequestedOrientation = (who, method, args) -> method.invoke(who, args);

    static final MethodInvoker activityResumed = (who, method, args) -> {
        Object result = method.invoke(who, args);
        VActivityManager.get().onActivityResumed((IBinder) args[0]);
        return result;
    };

    static final MethodInvoker activityDestroyed = (who, method, args) -> {
        Object result = method.invoke(who, args);
        VActivityManager.get().onActivityDestroyed((IBinder) args[0]);
        return result;
    };

    /** The guest sees its own tasks only, with its own activities in place of the stubs. */
    static final MethodInvoker getTasks = (who, method, args) -> answerOwnTasks(method.invoke(who, args));

    static final MethodInvoker getRecentTasks = getTasks;

    static final MethodInvoker getAllRootTaskInfos = getTasks;

    /** Keeps the tasks (a List or ParceledListSlice of TaskInfo) whose base is a guest activity of this app. */
    private static Object answerOwnTasks(Object result) {
        List<?> tasks = result instanceof List ? (List<?>) result
                : result instanceof ParceledListSlice ? ((ParceledListSlice<?>) result).getList() : null;
        if (tasks == null) {
            return result;
        }
        Iterator<?> it = tasks.iterator();
        while (it.hasNext()) {
            TaskInfo task = (TaskInfo) it.next();
            AppTaskInfo info = VActivityManager.get().getTaskInfo(task.taskId);
            if (info == null || !info.baseActivity.getPackageName().equals(AppProcess.getAppPackage())) {
                it.remove();
                continue;
            }
            task.baseIntent = info.baseIntent;
            task.baseActivity = info.baseActivity;
            task.origActivity = info.baseActivity;
            task.topActivity = info.topActivity;
        }
        return result;
    }
}
