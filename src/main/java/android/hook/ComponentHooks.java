package android.hook;

import android.Manifest;
import android.app.ActivityManager;
import android.app.ContentProviderHolder;
import android.app.IServiceConnection;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.IContentProvider;
import android.content.IIntentReceiver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Process;

import com.jalsatix.virtual.core.api.VActivityManager;
import com.jalsatix.virtual.core.api.VPackageManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The service, provider and broadcast invokers of the guest's IActivityManager hook
 * (AppProcessHook). A guest's own services and providers run in the sandbox (VActivityManager);
 * the system providers it reaches go through their IProviderProxy; its receivers get host
 * broadcasts through IntentReceiverProxy, and its broadcasts to sandbox apps go out wrapped
 * (SandboxIntentWrapper).
 */
final class ComponentHooks {
    /** The IntentReceiverProxy of each registered guest receiver, by the receiver's binder. */
    private static final Map<IBinder, IntentReceiverProxy> receivers = new ConcurrentHashMap<>();

    private ComponentHooks() {
    }

    /** Whether intent starts or binds a sandbox service of the guest's user (a host or visible outside intent never does). */
    private static boolean isSandboxService(Intent intent, String resolvedType) {
        return intent != null && !MethodHookBase.isAlwaysOutside(intent)
                && VPackageManager.get().resolveService(intent, resolvedType, 0, MethodHookBase.getAppUserId()) != null;
    }

    /** startService(caller, service, resolvedType, requireForeground, callingPackage, [featureId,] userId). */
    static final MethodInvoker startService = (who, method, args) -> {
        int index = ArgFinder.indexOfFirst(args, Intent.class);
        Intent service = (Intent) args[index];
        String resolvedType = (String) args[index + 1];
        if (isSandboxService(service, resolvedType)) {
            return VActivityManager.get().startService(service, resolvedType, MethodHookBase.getAppUserId(),
                    MethodHookBase.getAppPackage(), MethodHookBase.getAppUid());
        }
        ArgFixer.sanitizePackageArgs(args);
        return method.invoke(who, args);
    };

    /** stopService(caller, service, resolvedType, userId). */
    static final MethodInvoker stopService = (who, method, args) -> {
        int index = ArgFinder.indexOfFirst(args, Intent.class);
        Intent service = (Intent) args[index];
        String resolvedType = (String) args[index + 1];
        if (isSandboxService(service, resolvedType)) {
            return VActivityManager.get().stopService(service, resolvedType, MethodHookBase.getAppUserId());
        }
        return method.invoke(who, args);
    };

    /**
     * bindService / bindServiceInstance / bindIsolatedService(caller, token, service, resolvedType,
     * connection, flags, ...): the connection goes through ServiceConnectionProxy either way.
     */
    static final MethodInvoker bindService = (who, method, args) -> {
        int index = ArgFinder.indexOfFirst(args, Intent.class);
        Intent service = (Intent) args[index];
        String resolvedType = (String) args[index + 1];
        IServiceConnection connection = ServiceConnectionProxy.wrapConnection((IServiceConnection) args[index + 2]);
        args[index + 2] = connection;
        if (isSandboxService(service, resolvedType)) {
            return VActivityManager.get().bindService((IBinder) args[index - 1], service, resolvedType, connection,
                    ((Number) args[index + 3]).intValue(), null, MethodHookBase.getAppUserId(),
                    MethodHookBase.getAppPackage(), MethodHookBase.getAppUid());
        }
        ArgFixer.sanitizePackageArgs(args);
        return method.invoke(who, args);
    };

    /** unbindService(connection): a connection that no guest service holds is the system's. */
    static final MethodInvoker unbindService = (who, method, args) -> {
        IServiceConnection bound = ServiceConnectionProxy.unregisterConnection((IServiceConnection) args[0]);
        if (bound != null) {
            args[0] = bound;
        }
        if (VActivityManager.get().unbindService((IServiceConnection) args[0])) {
            return true;
        }
        return method.invoke(who, args);
    };

    /** peekService(service, resolvedType, callingPackage). */
    static final MethodInvoker peekService = (who, method, args) -> {
        Intent service = (Intent) args[0];
        if (isSandboxService(service, (String) args[1])) {
            return VActivityManager.get().peekService(service, (String) args[1], MethodHookBase.getAppPackage(),
                    MethodHookBase.getAppUserId());
        }
        ArgFixer.sanitizePackageArgs(args);
        return method.invoke(who, args);
    };

    /** stopServiceToken(className, token, startId): a guest service's stopSelf. */
    static final MethodInvoker stopServiceToken = (who, method, args) -> {
        if (VActivityManager.get().stopServiceToken((ComponentName) args[0], (IBinder) args[1], (Integer) args[2],
                MethodHookBase.getAppUserId())) {
            return true;
        }
        return method.invoke(who, args);
    };

    /**
     * setServiceForeground(className, token, id, notification, flags, ...): a guest service's
     * startForeground posts its notification as the guest, and the sandbox keeps the state.
     */
    static final MethodInvoker setServiceForeground = (who, method, args) -> {
        if (!ClientThread.get().isGuestService((IBinder) args[1])) {
            return method.invoke(who, args);
        }
        int id = (Integer) args[2];
        Notification notification = (Notification) args[3];
        VActivityManager.get().setServiceForeground((ComponentName) args[0], MethodHookBase.getAppUserId(), id, null,
                notification != null);
        if (notification != null) {
            MethodHookBase.getContext().getSystemService(NotificationManager.class).notify(id, notification);
        }
        return null;
    };

    /**
     * checkPermission[ForDevice](permission, pid, uid, ...): the sandbox calls a guest's account
     * authenticator as the system's account service does, holding ACCOUNT_MANAGER under the host's
     * uid; every other check is the system's.
     */
    static final MethodInvoker checkPermission = (who, method, args) ->
            Manifest.permission.ACCOUNT_MANAGER.equals(args[0]) && (Integer) args[2] == Process.myUid()
                    ? PackageManager.PERMISSION_GRANTED : method.invoke(who, args);

    /** getServices(maxNum, flags): the guest's services are the sandbox's. */
    static final MethodInvoker getServices = (who, method, args) ->
            VActivityManager.get().getRunningServices((Integer) args[0], (Integer) args[1], MethodHookBase.getAppUid());

    /**
     * getContentProvider(caller, [callingPackage,] name, userId, stable): a sandbox provider is
     * acquired from the sandbox; a system provider comes back behind its IProviderProxy.
     */
    static final MethodInvoker getContentProvider = (who, method, args) -> {
        int index = ArgFinder.lastIndexOf(args, String.class);
        String authority = (String) args[index];
        int userId = MethodHookBase.getAppUserId();
        ProviderInfo info = VPackageManager.get().resolveContentProvider(authority, 0, userId);
        if (info != null) {
            IInterface provider = VActivityManager.get().acquireProviderClient(userId, info);
            if (provider == null) {
                return null;
            }
            ContentProviderHolder holder = new ContentProviderHolder(info);
            holder.provider = (IContentProvider) provider;
            holder.noReleaseNeeded = true;
            return holder;
        }
        ArgFixer.sanitizePackageArgs(args);
        ContentProviderHolder holder = (ContentProviderHolder) method.invoke(who, args);
        if (holder != null && holder.info != null) {
            holder.provider = (IContentProvider) ContentProviderProxy.wrap(authority, holder.info.packageName, holder.provider);
        }
        return holder;
    };

    /**
     * registerReceiver[WithFeature](caller, callerPackage, ..., receiver, filter, ...): the guest's
     * receiver gets the host's broadcasts through its IntentReceiverProxy.
     */
    static final MethodInvoker registerReceiver = (who, method, args) -> {
        int index = ArgFinder.indexOfFirst(args, IIntentReceiver.class);
        if (index >= 0) {
            IInterface receiver = (IInterface) args[index];
            args[index] = receivers.computeIfAbsent(receiver.asBinder(), binder -> new IntentReceiverProxy(receiver));
        }
        ArgFixer.sanitizePackageArgs(args);
        return method.invoke(who, args);
    };

    /** unregisterReceiver(receiver). */
    static final MethodInvoker unregisterReceiver = (who, method, args) -> {
        IntentReceiverProxy proxy = args[0] != null ? receivers.remove(((IInterface) args[0]).asBinder()) : null;
        if (proxy != null) {
            args[0] = proxy;
        }
        return method.invoke(who, args);
    };

    /** finishReceiver(who, ...): the system knows a guest receiver by its IntentReceiverProxy. */
    static final MethodInvoker finishReceiver = (who, method, args) -> {
        IntentReceiverProxy proxy = args[0] != null ? receivers.get((IBinder) args[0]) : null;
        if (proxy != null) {
            args[0] = proxy.asBinder();
        }
        return method.invoke(who, args);
    };

    /**
     * broadcastIntent[WithFeature](caller, [featureId,] intent, ...): a broadcast to a sandbox app
     * goes out wrapped, for the guest's user.
     */
    static final MethodInvoker broadcastIntent = (who, method, args) -> {
        int index = ArgFinder.indexOfFirst(args, Intent.class);
        args[index] = wrapBroadcast((Intent) args[index]);
        ArgFixer.sanitizePackageArgs(args);
        return method.invoke(who, args);
    };

    /** A broadcast to a sandbox app goes out wrapped, for the guest's user; any other as it is. */
    private static Intent wrapBroadcast(Intent intent) {
        String target = intent.getComponent() != null ? intent.getComponent().getPackageName() : intent.getPackage();
        return target != null && MethodHookBase.isAppInstalled(target)
                ? SandboxIntentWrapper.wrap(intent, MethodHookBase.getAppUserId()) : intent;
    }

    /**
     * getIntentSender[WithFeature](type, packageName, [featureId,] token, resultWho, requestCode,
     * intents, resolvedTypes, flags, options, userId): the host makes the PendingIntent. An activity
     * one starts the stub slots as startActivities does, a broadcast one goes out wrapped as
     * broadcastIntent sends it; the others keep their intents.
     */
    static final MethodInvoker getIntentSender = (who, method, args) -> {
        int type = (Integer) args[0];
        if (type == ActivityManager.INTENT_SENDER_ACTIVITY) {
            return ActivityHooks.startActivities.call(who, method, args);
        }
        Intent[] intents = (Intent[]) ArgFinder.findFirst(args, Intent[].class);
        for (int i = 0; type == ActivityManager.INTENT_SENDER_BROADCAST && i < intents.length; i++) {
            intents[i] = wrapBroadcast(intents[i]);
        }
        ArgFixer.sanitizePackageArgs(args);
        ArgFixer.sanitizeUserIdArgsReversed(args);
        return method.invoke(who, args);
    };
}
