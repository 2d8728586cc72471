/*
 * Intercepts a guest app's calls to the system notification service and rewrites arguments and
 * results, so the system sees the host package while each guest sees only its own notifications,
 * channels and groups. Channel, group and conversation ids going out get a package-and-user prefix
 * through PackageUserKeys, and results coming back lose it. List results are filtered to entries
 * carrying the current app's prefix. Enqueue, cancel and enable calls from installed guests are
 * also recorded in or answered by VNotificationManager, while registerHooks maps binder method
 * names to handlers and inject and isBad install and check the proxy.
 */
package android.hook;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.service.notification.StatusBarNotification;

import com.jalsatix.virtual.core.SandboxConfig;
import com.jalsatix.virtual.core.SandboxEngine;
import com.jalsatix.virtual.core.api.VNotificationManager;
import com.jalsatix.virtual.core.api.VPackageManager;
import com.jalsatix.virtual.tool.compat.BuildCompat;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NotificationManagerHook extends BinderInterfaceProxy {

    public NotificationManagerHook() {
        // Binds this proxy to the notification binder interface and to the service registered
        // under the name "notification"; registerHooks then fills in which of its methods are
        // rewritten.
        super("android.app.INotificationManager", "notification");
    }

    //
    // --- Notification / Channel / Group conversion helpers ---
    //

    private static NotificationChannel convertChannel(NotificationChannel nc, String pkg, int userId) {
        // Has two paths: when ChannelReflection.mId is unavailable, a new channel is built and
        // returned; otherwise nc itself is changed in place and returned. Callers must use the
        // return value, because it is not always the object they passed.
        String prefixedId = PackageUserKeys.prefixWithPackageUserChecked(nc.getId(), pkg, userId);

        // A null mId means the id field cannot be written by reflection, so the only way to change
        // the id is to build a new channel around the prefixed id.
        if (ChannelReflection.mId == null) {
            // The new channel carries only the settings copied below; any other state of nc does
            // not reach the system.
            NotificationChannel fresh = new NotificationChannel(
                    prefixedId,
                    nc.getName(),
                    nc.getImportance()
            );
            // A null group stays null, so a channel without a group never gains one.
            if (nc.getGroup() != null) {
                fresh.setGroup(PackageUserKeys.prefixWithPackageUser(nc.getGroup(), pkg, userId));
            }
            fresh.setBypassDnd(nc.canBypassDnd());
            fresh.setDescription(nc.getDescription());
            fresh.setLightColor(nc.getLightColor());
            fresh.setLockscreenVisibility(nc.getLockscreenVisibility());
            fresh.setShowBadge(nc.canShowBadge());
            fresh.setSound(nc.getSound(), nc.getAudioAttributes());
            fresh.setVibrationPattern(nc.getVibrationPattern());

            // setConversationId takes the parent id and the conversation id together, so it is
            // called only when both exist. If either is null, the copy is left with no
            // conversation data.
            if (BuildCompat.isR()) {
                String parentId = nc.getParentChannelId();
                String convId = nc.getConversationId();

                if (parentId != null) {
                    parentId = PackageUserKeys.prefixWithPackageUserChecked(parentId, pkg, userId);
                }
                if (convId != null) {
                    // The parent id uses the checked prefix form, like the channel id, while the
                    // conversation id uses withPackageUserPrefix. The lookups in
                    // getChannelForPackage and getConversationChannel apply the same two forms, so
                    // they must stay in step with this method.
                    convId = PackageUserKeys.withPackageUserPrefix(convId, pkg, userId);
                }
                if (parentId != null && convId != null) {
                    fresh.setConversationId(parentId, convId);
                }
            }
            return fresh;
        } else {
            // Writes the id field directly, so the caller's channel object is changed and then
            // sent on with the prefixed id.
            ChannelReflection.mId.set(nc, prefixedId);

            if (nc.getGroup() != null) {
                nc.setGroup(PackageUserKeys.prefixWithPackageUser(nc.getGroup(), pkg, userId));
            }

            // The in-place path tests SDK_INT 30 directly and writes the parent and conversation
            // ids through reflection. The copy path above uses BuildCompat.isR and the public
            // setter instead.
            if (Build.VERSION.SDK_INT >= 30) {
                String parentId = nc.getParentChannelId();
                String convId = nc.getConversationId();

                if (parentId != null) {
                    String prefixedParentId = PackageUserKeys.prefixWithPackageUserChecked(parentId, pkg, userId);
                    ChannelReflection.mParentId.set(nc, prefixedParentId);
                }
                if (convId != null) {
                    String prefixedConvId = PackageUserKeys.withPackageUserPrefix(convId, pkg, userId);
                    ChannelReflection.mConversationId.set(nc, prefixedConvId);
                }
            }

            return nc;
        }
    }

    /**
     * Reverses the prefixing on a notification the system hands back, so the app reads its own
     * channel id and group key. Below API 26 the notification is left as it is, and each field is
     * skipped when its reflection handle is null.
     */
    private static void convertNotification(Notification notification, String pkg, int userId) {
        if (Build.VERSION.SDK_INT >= 26) {
            if (NotificationReflection.mChannelId != null) {
                String stripped = PackageUserKeys.removePackageUserPrefixChecked(
                        notification.getChannelId(), pkg, userId
                );
                NotificationReflection.mChannelId.set(notification, stripped);
            }

            if (notification.getGroup() != null) {
                // The group key is stripped only when the notification has a group, so a missing
                // group never turns into an empty or prefixed value.
                if (NotificationReflection.mGroupKey != null) {
                    String stripped = PackageUserKeys.removePackageUserPrefix(
                            notification.getGroup(), pkg, userId
                    );
                    NotificationReflection.mGroupKey.set(notification, stripped);
                }
            }
        }
    }

    /**
     * Strips the group's own id and then restores every channel held in the group's internal
     * channel list. Both changes happen in place on ncg and its channels.
     */
    private static void convertChannelGroup(NotificationChannelGroup ncg, String pkg, int userId) {
        if (ChannelGroupReflection.mId != null) {
            String stripped = PackageUserKeys.removePackageUserPrefix(ncg.getId(), pkg, userId);
            ChannelGroupReflection.mId.set(ncg, stripped);
        }

        if (ChannelGroupReflection.mChannels != null) {
            List<NotificationChannel> channels = ChannelGroupReflection.mChannels.get(ncg);
            // A group returned without a channel list is left with its id stripped and nothing
            // else changed.
            if (channels != null) {
                for (NotificationChannel ch : channels) {
                    restoreChannel(ch, pkg, userId);
                }
            }
        }
    }

    /**
     * Undoes convertChannel on a channel that came back from the system, in place: the id and
     * conversation id are stripped when their reflection fields exist, and the group when it is
     * non-null. The caller keeps using the same object.
     */
    private static void restoreChannel(NotificationChannel nc, String pkg, int userId) {
        if (Build.VERSION.SDK_INT >= 26) {
            if (ChannelReflection.mId != null) {
                String stripped = PackageUserKeys.removePackageUserPrefixChecked(nc.getId(), pkg, userId);
                ChannelReflection.mId.set(nc, stripped);
            }

            if (BuildCompat.isR() && ChannelReflection.mConversationId != null) {
                // On R and later, the conversation id loses the prefix it got on the way in.
                String stripped = PackageUserKeys.stripPackageUserPrefix(nc.getConversationId(), pkg, userId);
                ChannelReflection.mConversationId.set(nc, stripped);
            }

            if (nc.getGroup() != null) {
                nc.setGroup(PackageUserKeys.removePackageUserPrefix(nc.getGroup(), pkg, userId));
            }
        }
    }

    /**
     * Makes a system notification record look as if the guest had posted it: package and op
     * package become pkg, the stored process key is turned back into the app's tag, and the inner
     * notification is stripped. Each field is written only when its reflection handle exists.
     */
    private static void convertStatusBarNotification(StatusBarNotification sbn, String pkg, int userId) {
        if (StatusBarNotificationReflection.pkg != null) {
            StatusBarNotificationReflection.pkg.set(sbn, pkg);
        }
        if (StatusBarNotificationReflection.opPkg != null) {
            StatusBarNotificationReflection.opPkg.set(sbn, pkg);
        }
        if (StatusBarNotificationReflection.tag != null) {
            // The tag the system holds is the process key built in invokeEnqueueNotification;
            // extractProcessName reduces it again for this package and user.
            String rawTag = PackageUserKeys.extractProcessName(sbn.getTag(), pkg, userId);
            StatusBarNotificationReflection.tag.set(sbn, rawTag);
        }

        Notification n = sbn.getNotification();
        convertNotification(n, pkg, userId);
    }

    /**
     * Fixes the package and uid at the front of the call, then prefixes the conversation id in
     * slot 2 with the same form convertChannel gives conversation ids, so the system can match the
     * channels it stored.
     */
    private static Object invokeDeleteConversationChannels(Object who, Method method, Object[] args) throws Throwable {
        ArgFixer.sanitizePackageThenUid(args, 0);

        if (args[2] instanceof String) {
            args[2] = PackageUserKeys.withPackageUserPrefix((String) args[2], getAppPackage(), getAppUserId());
        }

        return method.invoke(who, args);
    }

    /**
     * The target package sits in slot 2 and the channel and conversation ids in slots 3 and 5. The
     * prefixes use the package the caller named, captured before that slot may be replaced by the
     * host.
     */
    private static Object invokeGetConversationChannel(Object who, Method method, Object[] args) throws Throwable {
        ArgFixer.sanitizePackageAt(args, 0);
        ArgFixer.sanitizeUserIdArgAt(args, 2);

        // Slot 1, the caller's user id, is overwritten with the real user id. The prefixes below
        // must use the sandbox user, not the device user.
        int userId = getAppUserId();
        if (args[1] instanceof Integer) {
            args[1] = getRealUserId();
        }

        if (args[2] instanceof String) {
            String pkg = (String) args[2];

            // An installed guest package is unknown to the system, so the call is made in the
            // host's name. pkg still holds the guest name for the prefixes and the restore below.
            if (isAppInstalled(pkg)) {
                args[2] = getHostPackageName();
            }

            if (args[3] instanceof String) {
                args[3] = PackageUserKeys.prefixWithPackageUserChecked((String) args[3], pkg, userId);
            }
            if (args[5] instanceof String) {
                args[5] = PackageUserKeys.withPackageUserPrefix((String) args[5], pkg, userId);
            }

            Object ret = method.invoke(who, args);

            if (ret instanceof NotificationChannel) {
                restoreChannel((NotificationChannel) ret, pkg, userId);
            }
            return ret;
        }

        // When slot 2 holds no package name, nothing is prefixed and the result is restored
        // against the current app's package instead.
        Object ret = method.invoke(who, args);

        if (ret instanceof NotificationChannel) {
            restoreChannel((NotificationChannel) ret, getAppPackage(), userId);
        }
        return ret;
    }

    private static Object invokeCreateConversationChannel(Object who, Method method, Object[] args) throws Throwable {
        ArgFixer.sanitizePackageThenUid(args, 0);

        // The channel and the conversation id are the last two arguments (before T a triggering
        // key precedes them). The conversation id takes the prefix form that convertChannel uses.
        int channelIndex = args.length - 2;
        // Only a real NotificationChannel is converted; any other value in that slot reaches the
        // system unchanged.
        if (args[channelIndex] instanceof NotificationChannel) {
            args[channelIndex] = convertChannel((NotificationChannel) args[channelIndex], getAppPackage(), getAppUserId());
        }
        if (args[channelIndex + 1] instanceof String) {
            args[channelIndex + 1] = PackageUserKeys.withPackageUserPrefix((String) args[channelIndex + 1], getAppPackage(), getAppUserId());
        }

        return method.invoke(who, args);
    }

    /**
     * Serves every active-notification query, whether the result is a parcel list, an array or a
     * plain List. Entries the current app did not post are removed, and the rest are converted
     * back to the app's view.
     */
    private static Object invokeGetActiveNotifications(Object who, Method method, Object[] args) throws Throwable {
        ArgFixer.sanitizePackageArgsAtReversed(args, 0);

        Object ret = method.invoke(who, args);

        // Tests the method's declared return type rather than the result, so an empty or null
        // slice is still rebuilt as a slice on return.
        boolean isSlice = ParcelListHelper.returnsListType(method);
        boolean isArray = ret instanceof StatusBarNotification[];
        List list;
        if (isSlice) {
            list = ParcelListHelper.getListFrom(ret);
        } else if (isArray) {
            // Arrays.asList returns a fixed-size list, and remove would throw
            // UnsupportedOperationException on it. Copying into an ArrayList lets the loop below
            // delete entries.
            list = new ArrayList<>(Arrays.asList((StatusBarNotification[]) ret));
        } else {
            list = (List) ret;
        }

        if (list != null) {
            // Drop notifications of other packages/users, restore the rest to the app's view
            for (int i = list.size() - 1; i >= 0; i--) {
                StatusBarNotification sbn = (StatusBarNotification) list.get(i);
                if (!PackageUserKeys.isPackageUserTag(sbn.getTag(), getAppPackage(), getAppUserId())) {
                    list.remove(i);
                } else {
                    convertStatusBarNotification(sbn, getAppPackage(), getAppUserId());
                }
            }
        }

        // A slice or array result must be rebuilt as the method's declared return type, because
        // the filtering above works on the extracted list.
        if (isArray) {
            // An empty zero-length array argument lets toArray size and type the result as
            // StatusBarNotification[].
            return list.toArray(new StatusBarNotification[0]);
        }
        return isSlice ? ParcelListHelper.newListInstance(method.getReturnType(), list) : list;
    }

    /**
     * The host and plugins change their real system setting. For any other package, the choice is
     * stored per sandbox user in VNotificationManager, the system is never called, and 0 is
     * returned.
     */
    private static Object invokeSetNotificationsEnabled(Object who, Method method, Object[] args) throws Throwable {
        String pkg = (String) args[0];

        if (SandboxConfig.isHostOrPluginPackageName(pkg)) {
            return method.invoke(who, args);
        }

        // The enabled flag is found by its type rather than by a fixed slot, so the same handler
        // serves signatures whose argument order differs.
        int enabledIndex = ArgFinder.indexOfFirst(args, Boolean.class);
        boolean enabled = (Boolean) args[enabledIndex];

        VNotificationManager.get().setNotificationsEnabledForPackage(pkg, enabled, getAppUserId());

        return 0;
    }

    /**
     * The host and plugins post directly. For a guest, the tag is replaced by a process key built
     * from the app package, tag and sandbox user. That is the key getActiveNotifications later
     * matches with isPackageUserTag and that cancelNotification rebuilds.
     */
    private static Object invokeEnqueueNotification(Object who, Method method, Object[] args) throws Throwable {
        String pkg = (String) args[0];

        if (SandboxConfig.isHostOrPluginPackageName(pkg)) {
            return method.invoke(who, args);
        }

        ArgFixer.sanitizePackageArgsAt(args, 0);
        ArgFixer.sanitizeUserIdArgsReversed(args);

        // The notification and id are located by type; the tag is read from slot 2, so this
        // handler relies on the tag always sitting there.
        int notifIndex = ArgFinder.indexOfFirst(args, Notification.class);
        int idIndex = ArgFinder.indexOfFirst(args, Integer.class);

        int id = (Integer) args[idIndex];
        String tag = (String) args[2];

        String processKey = PackageUserKeys.makeProcessKey(getAppPackage(), tag, getAppUserId());

        args[idIndex] = id;
        args[2] = processKey;

        Notification notification = (Notification) args[notifIndex];
        // HookResultFactory sees the original id and notification before anything is posted, and
        // its action decides whether the post goes ahead as it is, with a new notification, or not
        // at all.
        HookResultFactory.HookResult result = HookResultFactory.get().process(id, notification, getAppPackage(), getAppUserId());

        // 0: notification is suppressed, 2: notification is replaced
        if (result.action == 0) {
            return 0;
        }

        // Any action other than 0 or 2 posts the notification as the app supplied it.
        if (result.action == 2) {
            args[notifIndex] = result.getNotification();
        }

        // The id and process key are recorded before the system call, so later cancel calls
        // through VNotificationManager can find this notification even if the post then fails.
        VNotificationManager.get().addNotification(id, processKey, getAppPackage(), getAppUserId());

        // The package slots are switched to the host last, after getAppPackage has been used for
        // the key and the record; the system sees the notification as the host's.
        args[0] = getHostPackageName();
        if (args[1] instanceof String) {
            args[1] = getHostPackageName();
        }

        return method.invoke(who, args);
    }

    /**
     * An installed guest's notifications are cleared through VNotificationManager for the sandbox
     * user, and the system is not called. Other packages go to the system with their package
     * arguments sanitized.
     */
    private static Object invokeCancelAllNotifications(Object who, Method method, Object[] args) throws Throwable {
        String pkg = (String) args[0];
        int userId = getAppUserId();

        if (VPackageManager.get().isAppInstalled(pkg)) {
            VNotificationManager.get().cancelAllNotification(pkg, userId);
            return 0;
        }

        ArgFixer.sanitizePackageArgsAtReversed(args, 0);
        return method.invoke(who, args);
    }

    /**
     * Prefixes the channel id in slot 1 when it is present, using the same checked form
     * convertChannel gives ids, so the system deletes the stored prefixed channel.
     */
    private static Object invokeDeleteChannel(Object who, Method method, Object[] args) throws Throwable {
        if (args.length > 1) {
            if (args[1] instanceof String) {
                args[1] = PackageUserKeys.prefixWithPackageUserChecked((String) args[1], getAppPackage(), getAppUserId());
            }
        }

        ArgFixer.sanitizePackageArgs(args);
        return method.invoke(who, args);
    }

    /**
     * The host and plugins get the real system answer. For a guest, the answer comes from the
     * per-user state invokeSetNotificationsEnabled stores, so the system is never asked. The
     * variable named uid holds the sandbox user id.
     */
    private static Object invokeAreNotificationsEnabled(Object who, Method method, Object[] args) throws Throwable {
        String pkg = (String) args[0];

        if (SandboxConfig.isHostOrPluginPackageName(pkg)) {
            return method.invoke(who, args);
        }

        int uid = getAppUserId();
        return VNotificationManager.get().areNotificationsEnabledForPackage(pkg, uid);
    }

    /**
     * Q and later with more than three arguments have two package slots, then a user id, with the
     * channel id in slot 3. Other signatures carry one package with the channel id in slot 1, and
     * both layouts prefix it the same checked way.
     */
    private static Object invokeGetChannel(Object who, Method method, Object[] args) throws Throwable {
        if (BuildCompat.isQ() && args.length > 3) {
            ArgFixer.sanitizePackageThenPackageArgs(args, 0);
            ArgFixer.sanitizeUserIdArgsReversed(args);

            if (args[3] instanceof String) {
                args[3] = PackageUserKeys.prefixWithPackageUserChecked((String) args[3], getAppPackage(), getAppUserId());
            }
        } else {
            ArgFixer.sanitizePackageArgs(args);

            if (args.length > 1) {
                if (args[1] instanceof String) {
                    args[1] = PackageUserKeys.prefixWithPackageUserChecked((String) args[1], getAppPackage(), getAppUserId());
                }
            }
        }

        Object ret = method.invoke(who, args);

        if (ret instanceof NotificationChannel) {
            restoreChannel((NotificationChannel) ret, getAppPackage(), getAppUserId());
        }

        return ret;
    }

    /**
     * Three argument layouts are handled: the ForPackage variant with a package and uid, the Q
     * layout with package and user id, and the older package-only layout. The result is then
     * filtered to channels whose id carries the current app's prefix.
     */
    private static Object invokeGetChannels(Object who, Method method, Object[] args) throws Throwable {
        if ("getNotificationChannelsForPackage".equals(method.getName())) {
            ArgFixer.sanitizePackageThenUid(args, 0);
        } else if (BuildCompat.isQ()) {
            ArgFixer.sanitizePackageArgsAt(args, 0);
            ArgFixer.sanitizeUserIdArgsReversed(args);
        } else {
            ArgFixer.sanitizePackageArgs(args);
        }

        Object ret = method.invoke(who, args);

        boolean isSlice = ParcelListHelper.returnsListType(method);
        List list;
        if (isSlice) {
            list = ParcelListHelper.getListFrom(ret);
        } else {
            list = (List) ret;
        }

        if (list != null) {
            for (int i = list.size() - 1; i >= 0; i--) {
                NotificationChannel channel = (NotificationChannel) list.get(i);
                // A channel without this app's prefix belongs to another guest, another user or
                // the host, so it is removed rather than shown to the app.
                if (!PackageUserKeys.isPackageUserChannelId(channel.getId(), getAppPackage(), getAppUserId())) {
                    list.remove(i);
                } else {
                    restoreChannel(channel, getAppPackage(), getAppUserId());
                }
            }
        }

        return isSlice ? ParcelListHelper.newListInstance(method.getReturnType(), list) : list;
    }

    /**
     * Slot 1 is a parcel list of channels. A new list is built because convertChannel may return
     * new channel objects rather than the originals.
     */
    private static Object invokeCreateChannels(Object who, Method method, Object[] args) throws Throwable {
        if (args.length > 1 && ParcelListHelper.isListObject(args[1])) {
            List list = ParcelListHelper.getListFrom(args[1]);
            List converted = new ArrayList<>();
            for (NotificationChannel channel : (List<NotificationChannel>) list) {
                converted.add(convertChannel(channel, getAppPackage(), getAppUserId()));
            }
            // The replacement is made with the same class as the incoming argument, so the binder
            // call still receives the parcel type it expects.
            args[1] = ParcelListHelper.newListInstance(args[1].getClass(), converted);
        }

        ArgFixer.sanitizePackageArgs(args);
        return method.invoke(who, args);
    }

    /**
     * Returns only the groups whose id carries the current app's prefix, each stripped along with
     * the channels it holds.
     */
    private static Object invokeGetChannelGroups(Object who, Method method, Object[] args) throws Throwable {
        ArgFixer.sanitizePackageArgs(args);

        Object ret = method.invoke(who, args);

        boolean isSlice = ParcelListHelper.returnsListType(method);
        List list;
        if (isSlice) {
            list = ParcelListHelper.getListFrom(ret);
        } else {
            list = (List) ret;
        }

        if (list != null) {
            for (int i = list.size() - 1; i >= 0; i--) {
                NotificationChannelGroup group = (NotificationChannelGroup) list.get(i);
                if (!PackageUserKeys.isPackageUserGroupId(group.getId(), getAppPackage(), getAppUserId())) {
                    list.remove(i);
                } else {
                    convertChannelGroup(group, getAppPackage(), getAppUserId());
                }
            }
        }

        return isSlice ? ParcelListHelper.newListInstance(method.getReturnType(), list) : list;
    }

    /**
     * The host and plugins read their own groups. For a guest, slot 0 becomes the host package and
     * the group id gets the unchecked prefix form that createChannelGroups and deleteChannelGroup
     * also use.
     */
    private static Object invokeGetChannelGroup(Object who, Method method, Object[] args) throws Throwable {
        if (SandboxConfig.isHostOrPluginPackageName((String) args[0])) {
            return method.invoke(who, args);
        }

        args[0] = getHostPackageName();

        if (args.length > 1 && args[1] instanceof String) {
            args[1] = PackageUserKeys.prefixWithPackageUser((String) args[1], getAppPackage(), getAppUserId());
        }

        Object ret = method.invoke(who, args);

        if (ret instanceof NotificationChannelGroup) {
            convertChannelGroup((NotificationChannelGroup) ret, getAppPackage(), getAppUserId());
        }

        return ret;
    }

    /**
     * Uses the same unchecked group prefix as creation, so the delete targets the group stored by
     * createChannelGroups.
     */
    private static Object invokeDeleteChannelGroup(Object who, Method method, Object[] args) throws Throwable {
        if (args.length > 1 && args[1] instanceof String) {
            args[1] = PackageUserKeys.prefixWithPackageUser((String) args[1], getAppPackage(), getAppUserId());
        }

        ArgFixer.sanitizePackageArgs(args);
        return method.invoke(who, args);
    }

    /**
     * Each group is rebuilt with only its prefixed id and name; other settings of the app's
     * groups, such as description or channels, are not carried over.
     */
    private static Object invokeCreateChannelGroups(Object who, Method method, Object[] args) throws Throwable {
        if (args.length > 1 && ParcelListHelper.isListObject(args[1])) {
            List list = ParcelListHelper.getListFrom(args[1]);
            List converted = new ArrayList<>();
            for (NotificationChannelGroup group : (List<NotificationChannelGroup>) list) {
                String groupId = PackageUserKeys.prefixWithPackageUser(group.getId(), getAppPackage(), getAppUserId());
                converted.add(new NotificationChannelGroup(groupId, group.getName()));
            }
            args[1] = ParcelListHelper.newListInstance(args[1].getClass(), converted);
        }

        ArgFixer.sanitizePackageArgs(args);
        return method.invoke(who, args);
    }

    /**
     * Fixes the package at slot 0 and the user id found by searching from the end before asking
     * the system.
     */
    private static Object invokeCanNotifyAsPackage(Object who, Method method, Object[] args) throws Throwable {
        ArgFixer.sanitizePackageArgsAt(args, 0);
        ArgFixer.sanitizeUserIdArgsReversed(args);
        return method.invoke(who, args);
    }

    /**
     * The host and plugins cancel directly. For others, the tag is turned into the same process
     * key that enqueue stored, so the system or VNotificationManager can match the notification.
     */
    private static Object invokeCancelNotification(Object who, Method method, Object[] args) throws Throwable {
        String pkg = (String) args[0];

        if (SandboxConfig.isHostOrPluginPackageName(pkg)) {
            return method.invoke(who, args);
        }

        int tagIdx = 1;
        int idIdx = 2;

        // From R on, an extra argument follows the package, so the tag and id shift from slots 1
        // and 2 to slots 2 and 3.
        if (BuildCompat.isR()) {
            ArgFixer.sanitizePackageArgsAt(args, 0);
            tagIdx = 2;
            idIdx = 3;
        } else {
            ArgFixer.sanitizePackageArgs(args);
        }

        ArgFixer.sanitizeUserIdArgsReversed(args);

        String tag = (String) args[tagIdx];
        int id = (Integer) args[idIdx];
        String processKey = PackageUserKeys.makeProcessKey(pkg, tag, getAppUserId());

        args[tagIdx] = processKey;
        args[idIdx] = id;

        // An installed guest's notification is cancelled only through VNotificationManager and 0
        // is returned. The rewritten arguments reach the system only for packages the sandbox does
        // not hold.
        if (VPackageManager.get().isAppInstalled(pkg)) {
            VNotificationManager.get().cancelNotification(pkg, processKey, id, getAppUserId());
            return 0;
        }

        return method.invoke(who, args);
    }

    private static Object invokeGetChannelForPackage(Object who, Method method, Object[] args) throws Throwable {
        ArgFixer.sanitizePackageThenUid(args, 0);

        // Slot 2 is the channel id (after package and uid). From R on, slot 3 is a conversation
        // id; both get the prefix forms convertChannel uses.
        if (args[2] instanceof String) {
            args[2] = PackageUserKeys.prefixWithPackageUserChecked((String) args[2], getAppPackage(), getAppUserId());
        }

        if (BuildCompat.isR()) {
            if (args[3] instanceof String) {
                args[3] = PackageUserKeys.withPackageUserPrefix((String) args[3], getAppPackage(), getAppUserId());
            }
        }

        Object ret = method.invoke(who, args);

        // A null or non-channel result is returned unchanged; a channel is stripped back to the
        // app's ids in place.
        if (ret instanceof NotificationChannel) {
            restoreChannel((NotificationChannel) ret, getAppPackage(), getAppUserId());
        }

        return ret;
    }

    //
    // --- Invocation handlers ---
    //

    protected final MethodInvoker canNotifyAsPackageHook = (who, method, args) -> invokeCanNotifyAsPackage(who, method, args);

    protected final MethodInvoker createChannelGroupsHook = (who, method, args) -> invokeCreateChannelGroups(who, method, args);

    protected final MethodInvoker deleteChannelGroupHook = (who, method, args) -> invokeDeleteChannelGroup(who, method, args);

    protected final MethodInvoker getChannelGroupHook = (who, method, args) -> invokeGetChannelGroup(who, method, args);

    protected final MethodInvoker filterChannelGroupsHook = (who, method, args) -> invokeGetChannelGroups(who, method, args);

    protected final MethodInvoker createChannelsHook = (who, method, args) -> invokeCreateChannels(who, method, args);

    protected final MethodInvoker filterChannelsHook = (who, method, args) -> invokeGetChannels(who, method, args);

    protected final MethodInvoker getChannelForPackageHook = (who, method, args) -> invokeGetChannelForPackage(who, method, args);

    protected final MethodInvoker getConversationChannelHook = (who, method, args) -> invokeGetConversationChannel(who, method, args);

    protected final MethodInvoker getChannelHook = (who, method, args) -> invokeGetChannel(who, method, args);

    protected final MethodInvoker deleteChannelHook = (who, method, args) -> invokeDeleteChannel(who, method, args);

    protected final MethodInvoker enqueueWithTagHook = (who, method, args) -> invokeEnqueueNotification(who, method, args);

    /**
     * The priority variant of enqueue uses the same handler, so the same slot layout for package,
     * tag, id and notification is assumed.
     */
    protected final MethodInvoker enqueueWithTagPriorityHook = enqueueWithTagHook;

    protected final MethodInvoker cancelWithTagHook = (who, method, args) -> invokeCancelNotification(who, method, args);

    protected final MethodInvoker cancelAllHook = (who, method, args) -> invokeCancelAllNotifications(who, method, args);

    protected final MethodInvoker areEnabledHook = (who, method, args) -> invokeAreNotificationsEnabled(who, method, args);

    protected final MethodInvoker setEnabledHook = (who, method, args) -> invokeSetNotificationsEnabled(who, method, args);

    protected final MethodInvoker filterStatusNotificationsHook = (who, method, args) -> invokeGetActiveNotifications(who, method, args);

    protected final MethodInvoker createConversationChannelHook = (who, method, args) -> invokeCreateConversationChannel(who, method, args);

    protected final MethodInvoker deleteConversationChannelsHook = (who, method, args) -> invokeDeleteConversationChannels(who, method, args);

    /**
     * The system binds only listeners the host declares; a guest's listener service is not one of
     * them, so its request ends here.
     */
    protected final MethodInvoker bindListenerHook = (who, method, args) -> {
        ComponentName component = (ComponentName) args[0];
        // A null component is passed to the system as it is. For an installed guest, null is
        // returned without calling the system.
        return component != null && isAppInstalled(component.getPackageName()) ? null : method.invoke(who, args);
    };

    //
    // --- Hook registration ---
    //

    @Override
    protected void registerHooks() {
        // Each call maps a binder method name to its handler. proxyIndex0, sanitizePackageThenUid
        // and the other sanitize handlers come from BinderInterfaceProxy, while the fields above
        // give the rewrites that need ids, lists or results changed.
        add("enqueueToast", proxyIndex0);
        add("enqueueToastEx", proxyIndex0);
        add("enqueueTextToast", proxyIndex0);
        add("cancelToast", proxyIndex0);
        add("setPackagePeekable", sanitizePackageThenUid);
        add("getPackagePriority", sanitizePackageThenUid);
        add("setPriority", sanitizePackageThenUid);

        // removeEdgeNotification is registered only on Samsung devices, matched on either brand or
        // manufacturer.
        if ("samsung".equalsIgnoreCase(Build.BRAND) || "samsung".equalsIgnoreCase(Build.MANUFACTURER)) {
            add("removeEdgeNotification", proxyIndex0);
        }

        add("setInterruptionFilter", proxyIndex0);
        add("getPackageImportance", proxyIndex0);
        add("getHistoricalNotifications", proxyIndex0);
        add("getActiveNotifications", filterStatusNotificationsHook);
        add("requestBindListener", bindListenerHook);
        add("enqueueNotificationWithTag", enqueueWithTagHook);
        add("enqueueNotificationWithTagPriority", enqueueWithTagPriorityHook);
        add("cancelNotificationWithTag", cancelWithTagHook);
        add("cancelAllNotifications", cancelAllHook);
        add("areNotificationsEnabledForPackage", areEnabledHook);
        add("setNotificationsEnabledForPackage", setEnabledHook);
        add("getAppActiveNotifications", filterStatusNotificationsHook);
        add("getPackageVisibilityOverride", sanitizePackageThenUid);
        add("cancelNotificationFromListener", proxyIndex0);
        add("setPackagePriority", sanitizePackageThenUid);
        add("notifyConditions", proxyIndex0);
        add("setPackageVisibilityOverride", sanitizePackageThenUid);

        // Each block is gated by platform level, so a name is registered only from the level where
        // that layout of the method is handled.
        if (Build.VERSION.SDK_INT >= 24) {
            add("getVisibilityOverride", sanitizePackageThenUid);
            add("getPriority", sanitizePackageThenUid);
            add("setVisibilityOverride", sanitizePackageThenUid);
            add("setImportance", sanitizePackageThenUid);
            add("removeAutomaticZenRules", proxyIndex0);
            add("getImportance", sanitizePackageThenUid);
            add("areNotificationsEnabled", proxyIndex0);
            add("setNotificationPolicy", proxyIndex0);
            add("getNotificationPolicy", proxyIndex0);
            add("setNotificationPolicyAccessGranted", proxyIndex0);
            add("isNotificationPolicyAccessGranted", proxyIndex0);
            add("isNotificationPolicyAccessGrantedForPackage", proxyIndex0);
        }

        if (Build.VERSION.SDK_INT >= 26) {
            add("setShowBadge", sanitizePackageThenUid);
            add("canShowBadge", sanitizePackageThenUid);
            add("clearData", sanitizePackageThenUid);
            add("createNotificationChannelsForPackage", sanitizePackageThenUid);
            add("updateNotificationChannelForPackage", sanitizePackageThenUid);
            add("updateNotificationChannelFromPrivilegedListener", proxyIndex0);
            add("getNotificationChannelsFromPrivilegedListener", proxyIndex0);
            add("updateNotificationChannelGroupFromPrivilegedListener", proxyIndex0);
            add("onlyHasDefaultChannel", sanitizePackageThenUid);
            add("getDeletedChannelCount", sanitizePackageThenUid);
            add("getBlockedChannelCount", sanitizePackageThenUid);
            add("hasUserApprovedBubblesForPackage", sanitizePackageThenUid);
            add("getNumNotificationChannelsForPackage", sanitizePackageThenUid);
            add("createNotificationChannelGroups", createChannelGroupsHook);
            add("deleteNotificationChannelGroup", deleteChannelGroupHook);
            add("getNotificationChannelGroups", filterChannelGroupsHook);
            add("createNotificationChannels", createChannelsHook);
            add("getNotificationChannels", filterChannelsHook);
            add("getNotificationChannelsForPackage", filterChannelsHook);
            add("deleteNotificationChannel", deleteChannelHook);
            add("getNotificationChannel", getChannelHook);
            add("getNotificationChannelGroup", getChannelGroupHook);
            add("getNotificationChannelGroupsFromPrivilegedListener", proxyIndex0);
            add("getNotificationChannelGroupsForPackage", sanitizePackageThenUid);
            add("setNotificationPolicyAccessGrantedForUser", sanitizeUserId);
        }

        if (BuildCompat.isPie()) {
            add("setNotificationsEnabledWithImportanceLockForPackage", sanitizePackageThenUid);
            add("getPopulatedNotificationChannelGroupForPackage", sanitizePackageThenUid);
            add("finishToken", proxyIndex0);
            add("updateNotificationChannelGroupForPackage", sanitizePackageThenUid);
        }

        if (BuildCompat.isQ()) {
            // From T this method is routed through the package-and-uid handler; on Q through S,
            // through the user-id handler.
            add("getNotificationChannelsBypassingDnd", BuildCompat.isT() ? sanitizePackageThenUid : sanitizeUserId);
            add("setNotificationDelegate", proxyIndex0);
            add("getNotificationDelegate", proxyIndex0);
            add("shouldHideSilentStatusIcons", proxyIndex0);
            add("canNotifyAsPackage", canNotifyAsPackageHook);
            add("areBubblesAllowedForPackage", sanitizePackageThenUid);
            add("setBubblesAllowed", sanitizePackageThenUid);
        }

        if (Build.VERSION.SDK_INT >= 30) {
            add("hasSentValidMsg", sanitizePackageThenUid);
            add("isInInvalidMsgState", sanitizePackageThenUid);
            add("hasUserDemotedInvalidMsgApp", sanitizePackageThenUid);
            add("setInvalidMsgAppDemoted", sanitizePackageThenUid);
            add("deleteNotificationHistoryItem", sanitizePackageThenUid);
            add("getActiveNotificationsWithAttribution", filterStatusNotificationsHook);
            add("getHistoricalNotificationsWithAttribution", proxyIndex0);
            add("getNotificationHistory", proxyIndex0);
            add("getConversationsForPackage", sanitizePackageThenUid);
            add("createConversationNotificationChannelForPackage", createConversationChannelHook);
            add("deleteConversationNotificationChannels", deleteConversationChannelsHook);
            add("getConversationNotificationChannel", getConversationChannelHook);
            add("getNotificationChannelForPackage", getChannelForPackageHook);
            add("getBubblePreferenceForPackage", sanitizePackageThenUid);
        }

        if (BuildCompat.isS()) {
            add("unlockNotificationChannel", sanitizePackageThenUid);
            add("addAutomaticZenRule", sanitizePackage);
            add("getListenerFilter", sanitizeLastUserId);
            add("hasEnabledNotificationListener", sanitizeUserId);
        }

        if (BuildCompat.isT()) {
            add("isImportanceLocked", sanitizePackageThenUid);
            add("hasSentValidBubble", sanitizePackageThenUid);
            add("isInCall", sanitizePackageThenUid);
            add("isPermissionFixed", sanitizePackageThenUid);
        }

        if (BuildCompat.isU()) {
            add("canUseFullScreenIntent", sanitizeAttribution);
            add("getRecentBlockedNotificationChannelGroupsForPackage", sanitizePackageThenUid);
        }
    }

    //
    // --- BinderInterfaceProxy overrides ---
    //

    @Override
    public void attach(Context hostCtx) throws Throwable {
        // Only when the sandbox config asks for the real op package for this host does it inject
        // into the mContext field of the NotificationManager obtained from getContext().
        String hostPkg = hostCtx.getPackageName();

        if (SandboxEngine.getConfig().isUseRealOpPackage(hostPkg)) {
            Object nm = getContext().getSystemService(Context.NOTIFICATION_SERVICE);
            FieldInjector.inject(nm, "mContext", false);
        }
    }

    @Override
    public void inject() throws Throwable {
        super.inject();

        // After the base injection, the proxy is also written into two static service fields, so
        // code that reads the notification service or the toast service through those statics gets
        // the proxy.
        AidlUtils.trySetStaticField(NotificationServiceHolder.sService, getProxyInterface());
        AidlUtils.trySetStaticField(ToastRef.sService, getProxyInterface());
    }

    @Override
    public boolean isBad() {
        // Reports true when the service getter no longer returns this proxy, meaning another
        // object has replaced it since inject ran.
        return NotificationServiceHolder.getService.call(new Object[0]) != getProxyInterface();
    }
}
