/*
 * Intercepts messages on the main thread's H handler before the framework sees them, so that
 * activity launches and result deliveries for the sandboxed app are rewritten to refer to the
 * guest app. handleMessage sorts each message by its code. Launch messages, and on API 28 and
 * later transaction messages, go to handlers that swap the record's intent and ActivityInfo for
 * those recovered by ActivityRecordInfo, bind the guest application first when needed, and report
 * the new activity to VActivityManager. Result messages have their result lists refilled from
 * VActivityManager. A handler returning false means the message is consumed; otherwise it falls
 * through to the wrapped callback.
 */
package android.hook;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Message;

import com.jalsatix.virtual.core.AppProcess;
import com.jalsatix.virtual.core.SandboxEngine;
import com.jalsatix.virtual.core.api.VActivityManager;
import com.jalsatix.virtual.core.api.VPackageManager;
import com.jalsatix.virtual.tool.compat.BuildCompat;
import com.jalsatix.virtual.tool.utils.SLog;

import java.lang.reflect.Proxy;
import java.util.List;

public class ActivityHandlerCallback implements Handler.Callback {

    private static final String TAG = "IIP_ActivityThread";
    /**
     * Message codes are resolved once, at class load. The three optional codes fall back to -1
     * when the framework does not define them; the crash code has no fallback.
     */
    private static final int CRASH_CODE = ActivityThreadFields.MessageCodes.SCHEDULE_CRASH.get().intValue();
    private static final int LAUNCH_ACTIVITY_CODE = AidlUtils.supplyOrDefault(ActivityThreadFields.MessageCodes.LAUNCH_ACTIVITY, -1).intValue();
    private static final int EXECUTE_TRANSACTION_CODE = AidlUtils.supplyOrDefault(ActivityThreadFields.MessageCodes.EXECUTE_TRANSACTION, -1).intValue();
    private static final int SEND_RESULT_CODE = AidlUtils.supplyOrDefault(ActivityThreadFields.MessageCodes.SEND_RESULT, -1).intValue();
    private static final boolean DEBUG = false;

    private final Object mLock = new byte[0];
    /**
     * Cleared by disable(). While false, handleMessage returns false, so the Handler's own
     * handleMessage runs as if no callback were installed.
     */
    private boolean mEnabled;
    /**
     * The callback that was installed before this one. Messages that are not consumed are passed
     * on to it; disable() drops it.
     */
    private Handler.Callback mCallback;

    public ActivityHandlerCallback(Handler.Callback callback) {
        this.mCallback = callback;
        this.mEnabled = true;
    }

    /**
     * Replaces the framework's result list with the results VActivityManager holds for this token.
     * When there are none, the list is left as it was. Each result goes through the config's
     * onHandleActivityResult, which may substitute the data intent; a null return keeps the
     * original data.
     */
    private void deliverActivityResults(IBinder activityToken, List resultInfoList) {
        List<ActivityResult> pendingResults;
        String hostPackageName;
        int hostUserId;
        if (resultInfoList == null) return;
        pendingResults = VActivityManager.get().getActivityResultList(activityToken, true);
        if (pendingResults != null && pendingResults.size() > 0) {
            // The list is cleared only when pending results exist, so entries supplied by the
            // framework survive when the virtual side has nothing to deliver.
            resultInfoList.clear();
            hostPackageName = AppProcess.getAppPackage();
            hostUserId = AppProcess.getAppUserId();
            for (ActivityResult result : pendingResults) {
                Intent resultIntent = SandboxEngine.getConfig().onHandleActivityResult(result.requestCode, result.resultCode, result.data, hostPackageName, hostUserId);
                if (resultIntent == null) {
                    resultIntent = result.data;
                }
                // Builds each framework result entry through a reflective constructor; a null
                // instance is skipped rather than added.
                Object resultInfo = ResultCtorRefs.ctor.newInstance(result.who, result.requestCode, result.resultCode, resultIntent);
                if (resultInfo != null) {
                    resultInfoList.add(resultInfo);
                }
            }
        }
    }

    /**
     * Writes the target intent and ActivityInfo into an activity client record; a null record is
     * ignored. On S and later it also sets the record's packageInfo from a host context built for
     * the target application, and rewrites the package name inside any activity options.
     */
    private void applyActivityInfo(Object record, Intent intent, ActivityInfo activityInfo) {
        if (record == null) return;
        ActivityThreadFields.RecordFields.intent.set(record, intent);
        ActivityThreadFields.RecordFields.activityInfo.set(record, activityInfo);
        // The packageInfo field is checked for null because it may not be resolvable on every
        // release.
        if (BuildCompat.isS() && ActivityThreadFields.RecordFields.packageInfo != null) {
            Context hostContext = HostEnvironment.contextFor(activityInfo.applicationInfo);
            Object packageInfo = LoadedApkRefs.mPackageInfo.get(hostContext);
            ActivityThreadFields.RecordFields.packageInfo.set(record, packageInfo);
        }
        if (BuildCompat.isS()) {
            Object activityOptions = AidlUtils.getFieldSafely(ActivityThreadFields.RecordFields.mActivityOptions, record, null);
            if (activityOptions != null) {
                AidlUtils.trySetField(ActivityOptionsRef.mPackageName, activityOptions, activityInfo.packageName);
            }
        }
    }

    /**
     * Always returns true, so the result transaction continues on to the wrapped callback after
     * its list has been refilled.
     */
    private boolean handleResultInfo(IBinder activityToken, Object resultInfo) {
        deliverActivityResults(activityToken, ActivityResultItemRef.mResultInfoList.get(resultInfo));
        return true;
    }

    /**
     * Inspects only the first callback item of the transaction. When no client record exists yet
     * for the token, a launch item goes to handleLaunchActivity and a result item gets its results
     * refilled. When a record already exists, a launch item is consumed, a top-resumed item whose
     * on-top state matches the record's state is consumed, and a result item is refilled.
     */
    private boolean handleExecuteTransaction(Message msg) {
        Object transaction = msg.obj;
        List clientTransactions = ActivityCallbackRefs.mActivityCallbacks.get(transaction);
        // Transactions with no callbacks, or with no token, pass through untouched.
        if (clientTransactions == null || clientTransactions.isEmpty()) return true;
        IBinder activityToken = ActivityTokens.getActivityToken(transaction, msg.what);
        if (activityToken == null) return true;
        Object activityClientRecord = ActivityClientRefs.getActivityClient.call(SandboxEngine.mainThread(), activityToken);
        if (activityClientRecord == null) {
            Object firstTransaction = clientTransactions.get(0);
            if (firstTransaction.getClass() == LaunchActivityItemRef.TYPE) {
                return handleLaunchActivity(msg, firstTransaction);
            }
            if (firstTransaction.getClass() == ActivityResultItemRef.TYPE) {
                return handleResultInfo(activityToken, firstTransaction);
            }
            return true;
        }
        Object firstTransaction = clientTransactions.get(0);
        if (firstTransaction.getClass() == LaunchActivityItemRef.TYPE) {
            // A launch for an activity that already exists is dropped
            SandboxEngine.getConfig().onLaunchActivityCrash(false);
            return false;
        }
        if (firstTransaction.getClass() == TopResumedRefs.TYPE) {
            boolean transactionOnTop = AidlUtils.getFieldSafely(TopResumedRefs.mOnTop, firstTransaction, false);
            boolean clientOnTop = AidlUtils.getFieldSafely(ActivityThreadFields.RecordFields.isTopResumedActivity, activityClientRecord, false);
            // Example: the transaction says on-top is true and the record is already top-resumed,
            // so there is no change to apply and the message is swallowed. Differing states let it
            // through.
            if (transactionOnTop == clientOnTop) {
                return false;
            }
        } else if (firstTransaction.getClass() == ActivityResultItemRef.TYPE) {
            return handleResultInfo(activityToken, firstTransaction);
        }
        return true;
    }

    /**
     * The record is a LaunchActivityItem on API 28 and later, and an ActivityClientRecord before
     * that. This is why the intent, token and fields are read from different places by version.
     * Returns false only when the message is consumed: after killing the process, or after
     * scheduling a replay once the application is bound.
     */
    private boolean handleLaunchActivity(Message msg, Object record) {
        Intent recordIntent;
        if (Build.VERSION.SDK_INT >= 28) {
            recordIntent = LaunchActivityItemRef.mIntent.get(record);
        } else {
            recordIntent = ActivityThreadFields.RecordFields.intent.get(record);
        }
        ActivityRecordInfo recordInfo = new ActivityRecordInfo(recordIntent);
        // When ActivityRecordInfo marks the launch to be skipped, the message is passed on
        // unchanged.
        if (recordInfo.shouldSkip()) return true;
        // Stops the uid carried in the launch info only when uid and pid are both positive, the
        // uid is not the system uid, and the uid is not this sandbox's own.
        if (recordInfo.uid > 0 && recordInfo.pid > 0 && recordInfo.uid != android.os.Process.SYSTEM_UID && recordInfo.uid != SandboxEngine.get().myUid()) {
            HostEnvironment.get().stopUid(recordInfo.uid);
        }
        if (Build.VERSION.SDK_INT >= 28 && BuildCompat.isS()) {
            IInterface clientController = AidlUtils.getFieldSafely(LaunchActivityItemRef.mActivityClientController, record, null);
            if (clientController != null) {
                // A controller that is already a dynamic proxy is only logged. Any other
                // controller is wrapped by ActivityManagerProxy and installed, provided the setter
                // was resolved.
                if (Proxy.isProxyClass(clientController.getClass())) {
                    SLog.d(TAG, "setActivityClientController is replace");
                } else if (SingletonHolder.setActivityClientController != null) {
                    SingletonHolder.setActivityClientController.call(ActivityManagerProxy.wrap(clientController));
                }
            }
        }
        Intent targetIntent = recordInfo.intent;
        IBinder token;
        if (Build.VERSION.SDK_INT >= 28) {
            token = ActivityTokens.getActivityToken(msg.obj, msg.what);
        } else {
            token = ActivityThreadFields.RecordFields.token.get(record);
        }
        ActivityInfo targetInfo = recordInfo.activityInfo;
        if (targetInfo == null) return true;
        // With no client thread, the process cannot host the activity. If the target package is
        // installed in the sandbox, it goes home and kills its own process; otherwise the message
        // passes unchanged.
        if (HostEnvironment.get().getClientThread() == null) {
            Object installedApp = VPackageManager.get().getInstalledAppInfo(targetInfo.packageName, 0);
            if (installedApp == null) return true;
            SandboxEngine.get().gotoBackHome();
            android.os.Process.killProcess(android.os.Process.myPid());
            return false;
        }
        if (!HostEnvironment.get().isBound()) {
            // Bind the application first, then replay this message
            try {
                HostEnvironment.get().bindApplication(targetInfo.packageName, targetInfo.processName, "launch_activity");
                // A copy is posted because the Looper recycles the original after dispatch.
                // Putting it at the front of the queue replays this launch right after binding,
                // and returning false consumes the original.
                getHandler().sendMessageAtFrontOfQueue(Message.obtain(msg));
            } catch (Throwable th) {
                SLog.w(TAG, "H bind application:%s", SLog.getStackTraceString(th));
                SandboxEngine.get().gotoBackHome();
                android.os.Process.killProcess(android.os.Process.myPid());
                return false;
            }
            // Success also returns false, so the unbound launch never reaches the framework; only
            // the replayed copy does.
            return false;
        }
        Object am = ActivityManagerStub.getDefault.call(new Object[0]);
        // The real task id from the system activity manager is recorded, together with both the
        // virtual token and the real token.
        int taskId = ActivityManagerRef.getTaskForActivity.call(am, token, false).intValue();
        VActivityManager.get().onActivityCreated(recordInfo.token, token, taskId);
        // Lets the guest app's Parcelable extras unparcel with the guest's own classes instead of
        // the host's.
        targetIntent.setExtrasClassLoader(HostEnvironment.get().getClassLoader(targetInfo.applicationInfo));
        if (Build.VERSION.SDK_INT >= 28) {
            LaunchActivityItemRef.mIntent.set(record, targetIntent);
            LaunchActivityItemRef.mInfo.set(record, targetInfo);
            if (BuildCompat.isS()) {
                Object activityOptions = AidlUtils.getFieldSafely(LaunchActivityItemRef.mActivityOptions, record, null);
                if (activityOptions != null) {
                    AidlUtils.trySetField(ActivityOptionsRef.mPackageName, activityOptions, targetInfo.packageName);
                }
                // Both the launching record and the existing client record are patched when their
                // getters exist; applyActivityInfo ignores whichever one is null.
                if (ActivityClientRefs.getLaunchingActivity != null) {
                    Object launchingRecord = ActivityClientRefs.getLaunchingActivity.call(SandboxEngine.mainThread(), token);
                    applyActivityInfo(launchingRecord, targetIntent, targetInfo);
                }
                if (ActivityClientRefs.getActivityClient != null) {
                    Object clientRecord = ActivityClientRefs.getActivityClient.call(SandboxEngine.mainThread(), token);
                    applyActivityInfo(clientRecord, targetIntent, targetInfo);
                }
            }
        } else {
            applyActivityInfo(record, targetIntent, targetInfo);
        }
        return true;
    }

    /**
     * Returns true on every path, so SEND_RESULT messages always continue on to the wrapped
     * callback. They are refilled only when the message and both reflective fields are present.
     */
    private boolean handleSendResult(Object result) {
        if (result == null) return true;
        if (ActivityThreadFields.ResultFields.token == null) return true;
        if (ActivityThreadFields.ResultFields.results == null) {
            return true;
        }
        IBinder token = ActivityThreadFields.ResultFields.token.get(result);
        List resultInfoList = ActivityThreadFields.ResultFields.results.get(result);
        deliverActivityResults(token, resultInfoList);
        return true;
    }

    private static Handler getHandler() {
        return ActivityThreadFields.mH.get(SandboxEngine.mainThread());
    }

    /**
     * Used when a newer instance replaces this one. A stale reference then neither intercepts
     * messages nor forwards them to the old chain.
     */
    public void disable() {
        this.mEnabled = false;
        this.mCallback = null;
    }

    public boolean isEnabled() {
        return this.mEnabled;
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (!isEnabled()) {
            return false;
        }
        // The handlers are tried in this order: launch, transaction (API 28 and later), crash,
        // then send-result. Crash messages are logged and consumed, so neither the wrapped
        // callback nor the framework sees them.
        if (LAUNCH_ACTIVITY_CODE == msg.what) {
            if (!handleLaunchActivity(msg, msg.obj)) {
                return true;
            }
        } else if (Build.VERSION.SDK_INT >= 28 && EXECUTE_TRANSACTION_CODE == msg.what) {
            if (!handleExecuteTransaction(msg)) {
                return true;
            }
        } else {
            if (CRASH_CODE == msg.what) {
                String crashMsg = (String) msg.obj;
                SLog.e(TAG, "app crash:%s", crashMsg);
                return true;
            }
            // The -1 check keeps an undefined SEND_RESULT code from matching a message.
            if (SEND_RESULT_CODE != -1 && SEND_RESULT_CODE == msg.what && !handleSendResult(msg.obj)) {
                return true;
            }
        }
        // With no wrapped callback, returning false lets H's own handleMessage process the
        // message.
        if (this.mCallback != null) {
            return this.mCallback.handleMessage(msg);
        }
        return false;
    }
}
