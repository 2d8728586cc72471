/*
 * Reflection and Binder helpers for reaching AIDL-style interfaces and the processes behind them.
 * Given a binder, the code finds the matching Stub class and calls its static asInterface, or it
 * writes raw parcels and runs transact directly. It builds method-name-to-transaction-code maps by
 * reading static int constants from interface or stub classes, and it walks class hierarchies to
 * find fields, methods and interfaces. Generic type arguments are recovered by parsing type-name
 * strings, with the results cached per class loader in the one shared mutable map. Any parcel
 * returned by transact belongs to the caller afterwards.
 */
package android.hook;

import android.os.Build;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Every member is static, and classCache is the only state kept between calls, so the class holds
 * no per-instance data.
 */
public class AidlUtils {
    private static final String TAG = "ReflectUtil";
    private static final boolean DEBUG = false;

    /**
     * Outer key is the class loader passed to resolveTypeArguments, which may be null because
     * HashMap accepts a null key. Inner key is the cls string. The value is either the resolved
     * argument classes or the EMPTY_CLASSES marker for a lookup that already failed. Every read
     * and write of either map level happens inside synchronized(classCache), because HashMap
     * itself is not thread-safe.
     */
    private static final HashMap<ClassLoader, HashMap<String, Class<?>[]>> classCache = new HashMap<>();
    // Cached marker for a lookup that found no type arguments
    private static final Class<?>[] EMPTY_CLASSES = new Class<?>[0];

    /**
     * Predicate used by findFieldByFilter; the first field for which onCheck returns true ends the
     * search, so filters must not rely on seeing every field.
     */
    public interface FieldFilter {
        boolean onCheck(Field field);
    }

    /**
     * Searches clazz and then each superclass for a declared field of any visibility with exactly
     * this name, and returns null if none exists. A match in a subclass wins over a same-named
     * field in a superclass. T is not checked against the field's type here.
     */
    public static <T> RefField<T> wrapField(Class<?> clazz,
                                    String fieldName) {
        // The name test is an exact, case-sensitive equals on Field.getName.
        Field field = findFieldByFilter(clazz, (field1 -> {
            return hasFieldName(fieldName, field1);
        }));
        if (field != null) {
            return new RefField<T>(field);
        }
        return null;
    }

    /**
     * Sends data to remote (and recycles it); the reply comes back with the remote's exception
     * checked, for the caller to read and recycle.
     */
    public static Parcel transact(IBinder remote, int code, Parcel data) throws RemoteException {
        // The reply is obtained before the try so the catch block can recycle it if transact or
        // readException fails.
        Parcel reply = Parcel.obtain();
        try {
            // Flags 0 makes a blocking two-way call, so the reply parcel is filled before transact
            // returns.
            remote.transact(code, data, reply, 0);
            // readException reads the status header the remote side wrote and, if it recorded an
            // exception, throws it here as the matching local exception type, so the parcel
            // returned below is positioned at the first result value.
            reply.readException();
            return reply;
        } catch (RemoteException | RuntimeException e) {
            // On failure the reply is recycled here and never reaches the caller; on success
            // ownership of the reply passes to the caller, who must recycle it after reading.
            reply.recycle();
            throw e;
        } finally {
            // data is recycled on every path, success or failure, so the caller must not touch the
            // data parcel after calling this method.
            data.recycle();
        }
    }

    /**
     * Sends args in order, as values (an interface as its binder), under descriptor and returns
     * the reply's one value.
     */
    @SuppressWarnings("unchecked")
    public static <T> T callWithValues(IBinder remote, String descriptor, int code, Object... args) throws RemoteException {
        // Both parcels are owned here and recycled in the finally block, so nothing the caller
        // receives may depend on them staying alive.
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            // The interface token is written first, ahead of the argument count and the values.
            data.writeInterfaceToken(descriptor);
            // The count comes before the values. For example, args ("a", 5) produce token, 2, "a",
            // 5, and the receiving side has to read that same layout.
            data.writeInt(args.length);
            for (Object arg : args) {
                // Parcel.writeValue can write an IBinder but not an arbitrary IInterface, so
                // interface arguments are swapped for their asBinder() result. Any other value
                // must be a type writeValue supports, or it throws.
                data.writeValue(arg instanceof IInterface ? ((IInterface) arg).asBinder() : arg);
            }
            remote.transact(code, data, reply, 0);
            // A remote-side exception is rethrown here before any value is read, and the finally
            // block still recycles both parcels.
            reply.readException();
            // The reply holds exactly one value, read with this class's loader. The cast to T is
            // unchecked, so a mismatch surfaces as ClassCastException where the caller assigns the
            // result.
            return (T) reply.readValue(AidlUtils.class.getClassLoader());
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * Looks up the Stub for clazz by its name, using clazz's own class loader.
     */
    public static IInterface getInterface(Class<?> clazz, IBinder binder) {
        return getStubInterface(clazz.getName(), clazz.getClassLoader(), binder);
    }

    /**
     * A null binder gives null. Otherwise the code picks a Stub class and calls its static
     * asInterface(IBinder). Every lookup or invocation failure is logged and gives null rather
     * than throwing.
     */
    public static IInterface getStubInterface(String cls, ClassLoader classLoader, IBinder iBinder) {
        if (iBinder == null)
            return null;
        Class<?> type = null;
        // At API level N_MR1 (25) and below, an interface name equal to ActivityManagerRef.TYPE's
        // name is served by ActivityManagerStub.TYPE instead of a nested $Stub class; the next
        // branch does the same for BinderStub.TYPE with ApplicationThreadStub.TYPE.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1
                && ActivityManagerRef.TYPE.getName().equals(cls)) {
            type = ActivityManagerStub.TYPE;
        } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1
                && BinderStub.TYPE.getName().equals(cls)) {
            type = ApplicationThreadStub.TYPE;
        } else if (ContentProviderRef.TYPE.getName().equals(cls)) {
            type = ContentProviderStub.TYPE;
        } else {
            try {
                // For any other name the nested class cls$Stub is loaded through the given loader.
                // Initialization is requested, so its static initializer runs here.
                type = Class.forName(cls + "$Stub", true, classLoader);
            } catch (ClassNotFoundException e) {
                Log.w(TAG, "not found class:" + cls + "$Stub");
                return null;
            }
        }
        Method method;
        try {
            // getMethod only sees public methods, including inherited ones, and needs a parameter
            // list of exactly one IBinder.
            method = type.getMethod("asInterface", android.os.IBinder.class);
            method.setAccessible(true);
            // A null receiver makes this a static call. If the returned object is not an
            // IInterface, the cast throws and the generic Throwable branch below logs it.
            return (IInterface) method.invoke(null, iBinder);
        } catch (InvocationTargetException e) {
            // The target exception is unwrapped so the log shows the exception asInterface itself
            // threw, not the reflective wrapper.
            Log.w(TAG, "asInterface error:" + type.getName(), e.getTargetException());
        } catch (Throwable e) {
            Log.w(TAG, "asInterface error:" + type.getName(), e);
        }
        return null;
    }

    /**
     * Maps a wrapper class to its primitive, leaves a primitive as it is, returns any other class
     * unchanged, and returns null for null. For example, Integer.class gives int.class, int.class
     * gives int.class, and String.class gives String.class.
     */
    public static Class<?> toPrimitiveType(Class<?> cls) {
        if (cls == null) {
            return null;
        }

        // The primitive branch returns the same class it received in every case; the wrapper
        // branch further down is the only one that changes the class.
        if (cls.isPrimitive()) {
            if (boolean.class == cls) {
                return boolean.class;
            } else if (int.class == cls) {
                return int.class;
            } else if (long.class == cls) {
                return long.class;
            } else if (short.class == cls) {
                return short.class;
            } else if (byte.class == cls) {
                return byte.class;
            } else if (double.class == cls) {
                return double.class;
            } else if (float.class == cls) {
                return float.class;
            } else if (char.class == cls) {
                return char.class;
            } else if (void.class == cls) {
                return void.class;
            }
        } else {
            // Void.class is included, so Void maps to void.class just as the numeric wrappers map
            // to their primitives.
            if (Boolean.class == cls) {
                return boolean.class;
            } else if (Integer.class == cls) {
                return int.class;
            } else if (Long.class == cls) {
                return long.class;
            } else if (Short.class == cls) {
                return short.class;
            } else if (Byte.class == cls) {
                return byte.class;
            } else if (Double.class == cls) {
                return double.class;
            } else if (Float.class == cls) {
                return float.class;
            } else if (Character.class == cls) {
                return char.class;
            } else if (Void.class == cls) {
                return void.class;
            }
        }
        // Reached for every non-wrapper reference type, and only for those.
        return cls;
    }

    /**
     * Checks clazz's declared fields of any visibility before moving to its superclass, so the
     * closest declaring class wins. The fields of Object are checked too. Within one class the
     * order of getDeclaredFields is not fixed, so if two fields there both pass the filter, which
     * one is returned is not defined. The field is returned without being made accessible.
     */
    public static Field findFieldByFilter(Class<?> clazz, FieldFilter filter) {
        if (clazz == null)
            return null;
        for (Field field : clazz.getDeclaredFields()) {
            if (filter.onCheck(field)) {
                return field;
            }
        }
        // Object is the last class checked; for an interface getSuperclass is null, and the next
        // call returns null at its first test.
        if (clazz == Object.class) {
            return null;
        }
        return findFieldByFilter(clazz.getSuperclass(), filter);
    }

    /**
     * getDeclaredMethod needs the exact parameter types, with no boxing or subtype matching, so
     * (Integer) will not find a method declared with (int).
     */
    public static Method findMethod(Class<?> clazz, String methodName,
                                    Class<?>... parameterTypes) throws NoSuchMethodException {
        // Methods declared by Object are never returned, because the loop stops before reaching
        // it.
        while (clazz != null && clazz != Object.class) {
            try {
                Method method = clazz.getDeclaredMethod(methodName, parameterTypes);
                method.setAccessible(true);
                return method;
            } catch (Exception e) {
                clazz = clazz.getSuperclass();
            }
        }
        // Thrown only after every class below Object has been tried; the message carries the
        // method name but not the parameter types.
        throw new NoSuchMethodException(methodName);
    }

    /**
     * Builds a fixed map from method names to the static int constants of ActivityManagerRef.TYPE.
     * getTransactionCodes uses it only at API level N_MR1 (25) and below.
     */
    private static Map<String, Integer> getActivityTransactionCodes() {
        Class<?> cls = ActivityManagerRef.TYPE;
        Map<String, Integer> transactionCodes = new HashMap<>();
        // Each constant is read by its exact name with getIntFieldValue, which gives -1 when the
        // field is missing or unreadable, so several keys can map to -1 on a platform that lacks
        // those constants.
        transactionCodes.put("handleApplicationCrash", getIntFieldValue(cls, "HANDLE_APPLICATION_CRASH_TRANSACTION"));
        transactionCodes.put("startActivity", getIntFieldValue(cls, "START_ACTIVITY_TRANSACTION"));
        transactionCodes.put("unhandledBack", getIntFieldValue(cls, "UNHANDLED_BACK_TRANSACTION"));
        transactionCodes.put("openContentUri", getIntFieldValue(cls, "OPEN_CONTENT_URI_TRANSACTION"));
        transactionCodes.put("finishActivity", getIntFieldValue(cls, "FINISH_ACTIVITY_TRANSACTION"));
        transactionCodes.put("registerReceiver", getIntFieldValue(cls, "REGISTER_RECEIVER_TRANSACTION"));
        transactionCodes.put("unregisterReceiver", getIntFieldValue(cls, "UNREGISTER_RECEIVER_TRANSACTION"));
        transactionCodes.put("broadcastIntent", getIntFieldValue(cls, "BROADCAST_INTENT_TRANSACTION"));
        transactionCodes.put("unbroadcastIntent", getIntFieldValue(cls, "UNBROADCAST_INTENT_TRANSACTION"));
        transactionCodes.put("finishReceiver", getIntFieldValue(cls, "FINISH_RECEIVER_TRANSACTION"));
        transactionCodes.put("attachApplication", getIntFieldValue(cls, "ATTACH_APPLICATION_TRANSACTION"));
        transactionCodes.put("activityIdle", getIntFieldValue(cls, "ACTIVITY_IDLE_TRANSACTION"));
        transactionCodes.put("activityPaused", getIntFieldValue(cls, "ACTIVITY_PAUSED_TRANSACTION"));
        transactionCodes.put("activityStopped", getIntFieldValue(cls, "ACTIVITY_STOPPED_TRANSACTION"));
        transactionCodes.put("getCallingPackage", getIntFieldValue(cls, "GET_CALLING_PACKAGE_TRANSACTION"));
        transactionCodes.put("getCallingActivity", getIntFieldValue(cls, "GET_CALLING_ACTIVITY_TRANSACTION"));
        transactionCodes.put("getTasks", getIntFieldValue(cls, "GET_TASKS_TRANSACTION"));
        transactionCodes.put("moveTaskToFront", getIntFieldValue(cls, "MOVE_TASK_TO_FRONT_TRANSACTION"));
        transactionCodes.put("moveTaskBackwards", getIntFieldValue(cls, "MOVE_TASK_BACKWARDS_TRANSACTION"));
        transactionCodes.put("getTaskForActivity", getIntFieldValue(cls, "GET_TASK_FOR_ACTIVITY_TRANSACTION"));
        transactionCodes.put("getContentProvider", getIntFieldValue(cls, "GET_CONTENT_PROVIDER_TRANSACTION"));
        transactionCodes.put("publishContentProviders", getIntFieldValue(cls, "PUBLISH_CONTENT_PROVIDERS_TRANSACTION"));
        transactionCodes.put("refContentProvider", getIntFieldValue(cls, "REF_CONTENT_PROVIDER_TRANSACTION"));
        transactionCodes.put("finishSubActivity", getIntFieldValue(cls, "FINISH_SUB_ACTIVITY_TRANSACTION"));
        transactionCodes.put("getRunningServiceControlPanel", getIntFieldValue(cls, "GET_RUNNING_SERVICE_CONTROL_PANEL_TRANSACTION"));
        transactionCodes.put("startService", getIntFieldValue(cls, "START_SERVICE_TRANSACTION"));
        transactionCodes.put("stopService", getIntFieldValue(cls, "STOP_SERVICE_TRANSACTION"));
        transactionCodes.put("bindService", getIntFieldValue(cls, "BIND_SERVICE_TRANSACTION"));
        transactionCodes.put("unbindService", getIntFieldValue(cls, "UNBIND_SERVICE_TRANSACTION"));
        transactionCodes.put("publishService", getIntFieldValue(cls, "PUBLISH_SERVICE_TRANSACTION"));
        transactionCodes.put("activityResumed", getIntFieldValue(cls, "ACTIVITY_RESUMED_TRANSACTION"));
        transactionCodes.put("setDebugApp", getIntFieldValue(cls, "SET_DEBUG_APP_TRANSACTION"));
        transactionCodes.put("setAlwaysFinish", getIntFieldValue(cls, "SET_ALWAYS_FINISH_TRANSACTION"));
        transactionCodes.put("startInstrumentation", getIntFieldValue(cls, "START_INSTRUMENTATION_TRANSACTION"));
        transactionCodes.put("finishInstrumentation", getIntFieldValue(cls, "FINISH_INSTRUMENTATION_TRANSACTION"));
        transactionCodes.put("getConfiguration", getIntFieldValue(cls, "GET_CONFIGURATION_TRANSACTION"));
        transactionCodes.put("updateConfiguration", getIntFieldValue(cls, "UPDATE_CONFIGURATION_TRANSACTION"));
        transactionCodes.put("stopServiceToken", getIntFieldValue(cls, "STOP_SERVICE_TOKEN_TRANSACTION"));
        transactionCodes.put("getActivityClassForToken", getIntFieldValue(cls, "GET_ACTIVITY_CLASS_FOR_TOKEN_TRANSACTION"));
        transactionCodes.put("getPackageForToken", getIntFieldValue(cls, "GET_PACKAGE_FOR_TOKEN_TRANSACTION"));
        transactionCodes.put("setProcessLimit", getIntFieldValue(cls, "SET_PROCESS_LIMIT_TRANSACTION"));
        transactionCodes.put("getProcessLimit", getIntFieldValue(cls, "GET_PROCESS_LIMIT_TRANSACTION"));
        transactionCodes.put("checkPermission", getIntFieldValue(cls, "CHECK_PERMISSION_TRANSACTION"));
        transactionCodes.put("checkUriPermission", getIntFieldValue(cls, "CHECK_URI_PERMISSION_TRANSACTION"));
        transactionCodes.put("grantUriPermission", getIntFieldValue(cls, "GRANT_URI_PERMISSION_TRANSACTION"));
        transactionCodes.put("revokeUriPermission", getIntFieldValue(cls, "REVOKE_URI_PERMISSION_TRANSACTION"));
        transactionCodes.put("setActivityController", getIntFieldValue(cls, "SET_ACTIVITY_CONTROLLER_TRANSACTION"));
        transactionCodes.put("showWaitingForDebugger", getIntFieldValue(cls, "SHOW_WAITING_FOR_DEBUGGER_TRANSACTION"));
        transactionCodes.put("signalPersistentProcesses", getIntFieldValue(cls, "SIGNAL_PERSISTENT_PROCESSES_TRANSACTION"));
        transactionCodes.put("getRecentTasks", getIntFieldValue(cls, "GET_RECENT_TASKS_TRANSACTION"));
        transactionCodes.put("serviceDoneExecuting", getIntFieldValue(cls, "SERVICE_DONE_EXECUTING_TRANSACTION"));
        transactionCodes.put("activityDestroyed", getIntFieldValue(cls, "ACTIVITY_DESTROYED_TRANSACTION"));
        transactionCodes.put("getIntentSender", getIntFieldValue(cls, "GET_INTENT_SENDER_TRANSACTION"));
        transactionCodes.put("cancelIntentSender", getIntFieldValue(cls, "CANCEL_INTENT_SENDER_TRANSACTION"));
        transactionCodes.put("getPackageForIntentSender", getIntFieldValue(cls, "GET_PACKAGE_FOR_INTENT_SENDER_TRANSACTION"));
        transactionCodes.put("enterSafeMode", getIntFieldValue(cls, "ENTER_SAFE_MODE_TRANSACTION"));
        transactionCodes.put("startNextMatchingActivity", getIntFieldValue(cls, "START_NEXT_MATCHING_ACTIVITY_TRANSACTION"));
        transactionCodes.put("noteWakeupAlarm", getIntFieldValue(cls, "NOTE_WAKEUP_ALARM_TRANSACTION"));
        transactionCodes.put("removeContentProvider", getIntFieldValue(cls, "REMOVE_CONTENT_PROVIDER_TRANSACTION"));
        transactionCodes.put("setRequestedOrientation", getIntFieldValue(cls, "SET_REQUESTED_ORIENTATION_TRANSACTION"));
        transactionCodes.put("getRequestedOrientation", getIntFieldValue(cls, "GET_REQUESTED_ORIENTATION_TRANSACTION"));
        transactionCodes.put("unbindFinished", getIntFieldValue(cls, "UNBIND_FINISHED_TRANSACTION"));
        transactionCodes.put("setProcessForeground", getIntFieldValue(cls, "SET_PROCESS_FOREGROUND_TRANSACTION"));
        transactionCodes.put("setServiceForeground", getIntFieldValue(cls, "SET_SERVICE_FOREGROUND_TRANSACTION"));
        transactionCodes.put("moveActivityTaskToBack", getIntFieldValue(cls, "MOVE_ACTIVITY_TASK_TO_BACK_TRANSACTION"));
        transactionCodes.put("getMemoryInfo", getIntFieldValue(cls, "GET_MEMORY_INFO_TRANSACTION"));
        transactionCodes.put("getProcessesInErrorState", getIntFieldValue(cls, "GET_PROCESSES_IN_ERROR_STATE_TRANSACTION"));
        transactionCodes.put("forceStopPackage", getIntFieldValue(cls, "FORCE_STOP_PACKAGE_TRANSACTION"));
        transactionCodes.put("killPids", getIntFieldValue(cls, "KILL_PIDS_TRANSACTION"));
        transactionCodes.put("getServices", getIntFieldValue(cls, "GET_SERVICES_TRANSACTION"));
        transactionCodes.put("getTaskThumbnail", getIntFieldValue(cls, "GET_TASK_THUMBNAIL_TRANSACTION"));
        transactionCodes.put("getRunningAppProcesses", getIntFieldValue(cls, "GET_RUNNING_APP_PROCESSES_TRANSACTION"));
        transactionCodes.put("peekService", getIntFieldValue(cls, "PEEK_SERVICE_TRANSACTION"));
        transactionCodes.put("profileControl", getIntFieldValue(cls, "PROFILE_CONTROL_TRANSACTION"));
        transactionCodes.put("shutdown", getIntFieldValue(cls, "SHUTDOWN_TRANSACTION"));
        transactionCodes.put("stopAppSwitches", getIntFieldValue(cls, "STOP_APP_SWITCHES_TRANSACTION"));
        transactionCodes.put("resumeAppSwitches", getIntFieldValue(cls, "RESUME_APP_SWITCHES_TRANSACTION"));
        transactionCodes.put("backupAgentCreated", getIntFieldValue(cls, "BACKUP_AGENT_CREATED_TRANSACTION"));
        transactionCodes.put("unbindBackupAgent", getIntFieldValue(cls, "UNBIND_BACKUP_AGENT_TRANSACTION"));
        transactionCodes.put("getUidForIntentSender", getIntFieldValue(cls, "GET_UID_FOR_INTENT_SENDER_TRANSACTION"));
        transactionCodes.put("handleIncomingUser", getIntFieldValue(cls, "HANDLE_INCOMING_USER_TRANSACTION"));
        transactionCodes.put("addPackageDependency", getIntFieldValue(cls, "ADD_PACKAGE_DEPENDENCY_TRANSACTION"));
        transactionCodes.put("killApplication", getIntFieldValue(cls, "KILL_APPLICATION_TRANSACTION"));
        transactionCodes.put("closeSystemDialogs", getIntFieldValue(cls, "CLOSE_SYSTEM_DIALOGS_TRANSACTION"));
        transactionCodes.put("getProcessMemoryInfo", getIntFieldValue(cls, "GET_PROCESS_MEMORY_INFO_TRANSACTION"));
        transactionCodes.put("killApplicationProcess", getIntFieldValue(cls, "KILL_APPLICATION_PROCESS_TRANSACTION"));
        transactionCodes.put("startActivityIntentSender", getIntFieldValue(cls, "START_ACTIVITY_INTENT_SENDER_TRANSACTION"));
        transactionCodes.put("overridePendingTransition", getIntFieldValue(cls, "OVERRIDE_PENDING_TRANSITION_TRANSACTION"));
        transactionCodes.put("handleApplicationWtf", getIntFieldValue(cls, "HANDLE_APPLICATION_WTF_TRANSACTION"));
        transactionCodes.put("killBackgroundProcesses", getIntFieldValue(cls, "KILL_BACKGROUND_PROCESSES_TRANSACTION"));
        transactionCodes.put("isUserAMonkey", getIntFieldValue(cls, "IS_USER_A_MONKEY_TRANSACTION"));
        transactionCodes.put("startActivityAndWait", getIntFieldValue(cls, "START_ACTIVITY_AND_WAIT_TRANSACTION"));
        transactionCodes.put("willActivityBeVisible", getIntFieldValue(cls, "WILL_ACTIVITY_BE_VISIBLE_TRANSACTION"));
        transactionCodes.put("startActivityWithConfig", getIntFieldValue(cls, "START_ACTIVITY_WITH_CONFIG_TRANSACTION"));
        transactionCodes.put("getRunningExternalApplications", getIntFieldValue(cls, "GET_RUNNING_EXTERNAL_APPLICATIONS_TRANSACTION"));
        transactionCodes.put("finishHeavyWeightApp", getIntFieldValue(cls, "FINISH_HEAVY_WEIGHT_APP_TRANSACTION"));
        transactionCodes.put("handleApplicationStrictModeViolation", getIntFieldValue(cls, "HANDLE_APPLICATION_STRICT_MODE_VIOLATION_TRANSACTION"));
        transactionCodes.put("isImmersive", getIntFieldValue(cls, "IS_IMMERSIVE_TRANSACTION"));
        transactionCodes.put("setImmersive", getIntFieldValue(cls, "SET_IMMERSIVE_TRANSACTION"));
        transactionCodes.put("isTopActivityImmersive", getIntFieldValue(cls, "IS_TOP_ACTIVITY_IMMERSIVE_TRANSACTION"));
        transactionCodes.put("crashApplication", getIntFieldValue(cls, "CRASH_APPLICATION_TRANSACTION"));
        transactionCodes.put("getProviderMimeType", getIntFieldValue(cls, "GET_PROVIDER_MIME_TYPE_TRANSACTION"));
        transactionCodes.put("newUriPermissionOwner", getIntFieldValue(cls, "NEW_URI_PERMISSION_OWNER_TRANSACTION"));
        transactionCodes.put("grantUriPermissionFromOwner", getIntFieldValue(cls, "GRANT_URI_PERMISSION_FROM_OWNER_TRANSACTION"));
        transactionCodes.put("revokeUriPermissionFromOwner", getIntFieldValue(cls, "REVOKE_URI_PERMISSION_FROM_OWNER_TRANSACTION"));
        transactionCodes.put("checkGrantUriPermission", getIntFieldValue(cls, "CHECK_GRANT_URI_PERMISSION_TRANSACTION"));
        transactionCodes.put("dumpHeap", getIntFieldValue(cls, "DUMP_HEAP_TRANSACTION"));
        transactionCodes.put("startActivities", getIntFieldValue(cls, "START_ACTIVITIES_TRANSACTION"));
        transactionCodes.put("isUserRunning", getIntFieldValue(cls, "IS_USER_RUNNING_TRANSACTION"));
        transactionCodes.put("activitySlept", getIntFieldValue(cls, "ACTIVITY_SLEPT_TRANSACTION"));
        transactionCodes.put("getFrontActivityScreenCompatMode", getIntFieldValue(cls, "GET_FRONT_ACTIVITY_SCREEN_COMPAT_MODE_TRANSACTION"));
        transactionCodes.put("setFrontActivityScreenCompatMode", getIntFieldValue(cls, "SET_FRONT_ACTIVITY_SCREEN_COMPAT_MODE_TRANSACTION"));
        transactionCodes.put("getPackageScreenCompatMode", getIntFieldValue(cls, "GET_PACKAGE_SCREEN_COMPAT_MODE_TRANSACTION"));
        transactionCodes.put("setPackageScreenCompatMode", getIntFieldValue(cls, "SET_PACKAGE_SCREEN_COMPAT_MODE_TRANSACTION"));
        transactionCodes.put("getPackageAskScreenCompat", getIntFieldValue(cls, "GET_PACKAGE_ASK_SCREEN_COMPAT_TRANSACTION"));
        transactionCodes.put("setPackageAskScreenCompat", getIntFieldValue(cls, "SET_PACKAGE_ASK_SCREEN_COMPAT_TRANSACTION"));
        transactionCodes.put("switchUser", getIntFieldValue(cls, "SWITCH_USER_TRANSACTION"));
        transactionCodes.put("setFocusedTask", getIntFieldValue(cls, "SET_FOCUSED_TASK_TRANSACTION"));
        transactionCodes.put("removeTask", getIntFieldValue(cls, "REMOVE_TASK_TRANSACTION"));
        transactionCodes.put("registerProcessObserver", getIntFieldValue(cls, "REGISTER_PROCESS_OBSERVER_TRANSACTION"));
        transactionCodes.put("unregisterProcessObserver", getIntFieldValue(cls, "UNREGISTER_PROCESS_OBSERVER_TRANSACTION"));
        transactionCodes.put("isIntentSenderTargetedToPackage", getIntFieldValue(cls, "IS_INTENT_SENDER_TARGETED_TO_PACKAGE_TRANSACTION"));
        transactionCodes.put("updatePersistentConfiguration", getIntFieldValue(cls, "UPDATE_PERSISTENT_CONFIGURATION_TRANSACTION"));
        transactionCodes.put("getProcessPss", getIntFieldValue(cls, "GET_PROCESS_PSS_TRANSACTION"));
        transactionCodes.put("showBootMessage", getIntFieldValue(cls, "SHOW_BOOT_MESSAGE_TRANSACTION"));
        transactionCodes.put("killAllBackgroundProcesses", getIntFieldValue(cls, "KILL_ALL_BACKGROUND_PROCESSES_TRANSACTION"));
        transactionCodes.put("getContentProviderExternal", getIntFieldValue(cls, "GET_CONTENT_PROVIDER_EXTERNAL_TRANSACTION"));
        transactionCodes.put("removeContentProviderExternal", getIntFieldValue(cls, "REMOVE_CONTENT_PROVIDER_EXTERNAL_TRANSACTION"));
        transactionCodes.put("getMyMemoryState", getIntFieldValue(cls, "GET_MY_MEMORY_STATE_TRANSACTION"));
        transactionCodes.put("killProcessesBelowForeground", getIntFieldValue(cls, "KILL_PROCESSES_BELOW_FOREGROUND_TRANSACTION"));
        transactionCodes.put("getCurrentUser", getIntFieldValue(cls, "GET_CURRENT_USER_TRANSACTION"));
        transactionCodes.put("shouldUpRecreateTask", getIntFieldValue(cls, "SHOULD_UP_RECREATE_TASK_TRANSACTION"));
        transactionCodes.put("navigateUpTo", getIntFieldValue(cls, "NAVIGATE_UP_TO_TRANSACTION"));
        transactionCodes.put("setLockScreenShown", getIntFieldValue(cls, "SET_LOCK_SCREEN_SHOWN_TRANSACTION"));
        transactionCodes.put("finishActivityAffinity", getIntFieldValue(cls, "FINISH_ACTIVITY_AFFINITY_TRANSACTION"));
        transactionCodes.put("getLaunchedFromUid", getIntFieldValue(cls, "GET_LAUNCHED_FROM_UID_TRANSACTION"));
        transactionCodes.put("unstableProviderDied", getIntFieldValue(cls, "UNSTABLE_PROVIDER_DIED_TRANSACTION"));
        transactionCodes.put("isIntentSenderAnActivity", getIntFieldValue(cls, "IS_INTENT_SENDER_AN_ACTIVITY_TRANSACTION"));
        transactionCodes.put("startActivityAsUser", getIntFieldValue(cls, "START_ACTIVITY_AS_USER_TRANSACTION"));
        transactionCodes.put("stopUser", getIntFieldValue(cls, "STOP_USER_TRANSACTION"));
        transactionCodes.put("registerUserSwitchObserver", getIntFieldValue(cls, "REGISTER_USER_SWITCH_OBSERVER_TRANSACTION"));
        transactionCodes.put("unregisterUserSwitchObserver", getIntFieldValue(cls, "UNREGISTER_USER_SWITCH_OBSERVER_TRANSACTION"));
        transactionCodes.put("getRunningUserIds", getIntFieldValue(cls, "GET_RUNNING_USER_IDS_TRANSACTION"));
        transactionCodes.put("requestBugReport", getIntFieldValue(cls, "REQUEST_BUG_REPORT_TRANSACTION"));
        transactionCodes.put("inputDispatchingTimedOut", getIntFieldValue(cls, "INPUT_DISPATCHING_TIMED_OUT_TRANSACTION"));
        transactionCodes.put("clearPendingBackup", getIntFieldValue(cls, "CLEAR_PENDING_BACKUP_TRANSACTION"));
        transactionCodes.put("getIntentForIntentSender", getIntFieldValue(cls, "GET_INTENT_FOR_INTENT_SENDER_TRANSACTION"));
        transactionCodes.put("getAssistContextExtras", getIntFieldValue(cls, "GET_ASSIST_CONTEXT_EXTRAS_TRANSACTION"));
        transactionCodes.put("reportAssistContextExtras", getIntFieldValue(cls, "REPORT_ASSIST_CONTEXT_EXTRAS_TRANSACTION"));
        transactionCodes.put("getLaunchedFromPackage", getIntFieldValue(cls, "GET_LAUNCHED_FROM_PACKAGE_TRANSACTION"));
        transactionCodes.put("killUid", getIntFieldValue(cls, "KILL_UID_TRANSACTION"));
        transactionCodes.put("setUserIsMonkey", getIntFieldValue(cls, "SET_USER_IS_MONKEY_TRANSACTION"));
        transactionCodes.put("hang", getIntFieldValue(cls, "HANG_TRANSACTION"));
        transactionCodes.put("createVirtualActivityContainer", getIntFieldValue(cls, "CREATE_VIRTUAL_ACTIVITY_CONTAINER_TRANSACTION"));
        transactionCodes.put("moveTaskToStack", getIntFieldValue(cls, "MOVE_TASK_TO_STACK_TRANSACTION"));
        transactionCodes.put("resizeStack", getIntFieldValue(cls, "RESIZE_STACK_TRANSACTION"));
        transactionCodes.put("getAllStackInfos", getIntFieldValue(cls, "GET_ALL_STACK_INFOS_TRANSACTION"));
        transactionCodes.put("setFocusedStack", getIntFieldValue(cls, "SET_FOCUSED_STACK_TRANSACTION"));
        transactionCodes.put("getStackInfo", getIntFieldValue(cls, "GET_STACK_INFO_TRANSACTION"));
        transactionCodes.put("convertFromTranslucent", getIntFieldValue(cls, "CONVERT_FROM_TRANSLUCENT_TRANSACTION"));
        transactionCodes.put("convertToTranslucent", getIntFieldValue(cls, "CONVERT_TO_TRANSLUCENT_TRANSACTION"));
        transactionCodes.put("notifyActivityDrawn", getIntFieldValue(cls, "NOTIFY_ACTIVITY_DRAWN_TRANSACTION"));
        transactionCodes.put("reportActivityFullyDrawn", getIntFieldValue(cls, "REPORT_ACTIVITY_FULLY_DRAWN_TRANSACTION"));
        transactionCodes.put("restart", getIntFieldValue(cls, "RESTART_TRANSACTION"));
        transactionCodes.put("performIdleMaintenance", getIntFieldValue(cls, "PERFORM_IDLE_MAINTENANCE_TRANSACTION"));
        transactionCodes.put("takePersistableUriPermission", getIntFieldValue(cls, "TAKE_PERSISTABLE_URI_PERMISSION_TRANSACTION"));
        transactionCodes.put("releasePersistableUriPermission", getIntFieldValue(cls, "RELEASE_PERSISTABLE_URI_PERMISSION_TRANSACTION"));
        transactionCodes.put("getPersistedUriPermissions", getIntFieldValue(cls, "GET_PERSISTED_URI_PERMISSIONS_TRANSACTION"));
        transactionCodes.put("appNotRespondingViaProvider", getIntFieldValue(cls, "APP_NOT_RESPONDING_VIA_PROVIDER_TRANSACTION"));
        transactionCodes.put("getTaskBounds", getIntFieldValue(cls, "GET_TASK_BOUNDS_TRANSACTION"));
        transactionCodes.put("getActivityDisplayId", getIntFieldValue(cls, "GET_ACTIVITY_DISPLAY_ID_TRANSACTION"));
        transactionCodes.put("deleteActivityContainer", getIntFieldValue(cls, "DELETE_ACTIVITY_CONTAINER_TRANSACTION"));
        transactionCodes.put("getTagForIntentSender", getIntFieldValue(cls, "GET_TAG_FOR_INTENT_SENDER_TRANSACTION"));
        transactionCodes.put("startUserInBackground", getIntFieldValue(cls, "START_USER_IN_BACKGROUND_TRANSACTION"));
        transactionCodes.put("isInHomeStack", getIntFieldValue(cls, "IS_IN_HOME_STACK_TRANSACTION"));
        transactionCodes.put("stopLockTaskMode", getIntFieldValue(cls, "STOP_LOCK_TASK_MODE_TRANSACTION"));
        transactionCodes.put("isInLockTaskMode", getIntFieldValue(cls, "IS_IN_LOCK_TASK_MODE_TRANSACTION"));
        transactionCodes.put("setTaskDescription", getIntFieldValue(cls, "SET_TASK_DESCRIPTION_TRANSACTION"));
        transactionCodes.put("startVoiceActivity", getIntFieldValue(cls, "START_VOICE_ACTIVITY_TRANSACTION"));
        transactionCodes.put("getActivityOptions", getIntFieldValue(cls, "GET_ACTIVITY_OPTIONS_TRANSACTION"));
        transactionCodes.put("getAppTasks", getIntFieldValue(cls, "GET_APP_TASKS_TRANSACTION"));
        transactionCodes.put("finishVoiceTask", getIntFieldValue(cls, "FINISH_VOICE_TASK_TRANSACTION"));
        transactionCodes.put("isTopOfTask", getIntFieldValue(cls, "IS_TOP_OF_TASK_TRANSACTION"));
        transactionCodes.put("requestVisibleBehind", getIntFieldValue(cls, "REQUEST_VISIBLE_BEHIND_TRANSACTION"));
        transactionCodes.put("isBackgroundVisibleBehind", getIntFieldValue(cls, "IS_BACKGROUND_VISIBLE_BEHIND_TRANSACTION"));
        transactionCodes.put("backgroundResourcesReleased", getIntFieldValue(cls, "BACKGROUND_RESOURCES_RELEASED_TRANSACTION"));
        transactionCodes.put("notifyLaunchTaskBehindComplete", getIntFieldValue(cls, "NOTIFY_LAUNCH_TASK_BEHIND_COMPLETE_TRANSACTION"));
        transactionCodes.put("startActivityFromRecents", getIntFieldValue(cls, "START_ACTIVITY_FROM_RECENTS_TRANSACTION"));
        transactionCodes.put("notifyEnterAnimationComplete", getIntFieldValue(cls, "NOTIFY_ENTER_ANIMATION_COMPLETE_TRANSACTION"));
        transactionCodes.put("keyguardWaitingForActivityDrawn", getIntFieldValue(cls, "KEYGUARD_WAITING_FOR_ACTIVITY_DRAWN_TRANSACTION"));
        transactionCodes.put("startActivityAsCaller", getIntFieldValue(cls, "START_ACTIVITY_AS_CALLER_TRANSACTION"));
        transactionCodes.put("addAppTask", getIntFieldValue(cls, "ADD_APP_TASK_TRANSACTION"));
        transactionCodes.put("getAppTaskThumbnailSize", getIntFieldValue(cls, "GET_APP_TASK_THUMBNAIL_SIZE_TRANSACTION"));
        transactionCodes.put("releaseActivityInstance", getIntFieldValue(cls, "RELEASE_ACTIVITY_INSTANCE_TRANSACTION"));
        transactionCodes.put("releaseSomeActivities", getIntFieldValue(cls, "RELEASE_SOME_ACTIVITIES_TRANSACTION"));
        transactionCodes.put("bootAnimationComplete", getIntFieldValue(cls, "BOOT_ANIMATION_COMPLETE_TRANSACTION"));
        transactionCodes.put("getTaskDescriptionIcon", getIntFieldValue(cls, "GET_TASK_DESCRIPTION_ICON_TRANSACTION"));
        transactionCodes.put("launchAssistIntent", getIntFieldValue(cls, "LAUNCH_ASSIST_INTENT_TRANSACTION"));
        transactionCodes.put("checkPermissionWithToken", getIntFieldValue(cls, "CHECK_PERMISSION_WITH_TOKEN_TRANSACTION"));
        transactionCodes.put("registerTaskStackListener", getIntFieldValue(cls, "REGISTER_TASK_STACK_LISTENER_TRANSACTION"));
        transactionCodes.put("notifyCleartextNetwork", getIntFieldValue(cls, "NOTIFY_CLEARTEXT_NETWORK_TRANSACTION"));
        transactionCodes.put("getFocusedStackId", getIntFieldValue(cls, "GET_FOCUSED_STACK_ID_TRANSACTION"));
        transactionCodes.put("setTaskResizeable", getIntFieldValue(cls, "SET_TASK_RESIZEABLE_TRANSACTION"));
        transactionCodes.put("requestAssistContextExtras", getIntFieldValue(cls, "REQUEST_ASSIST_CONTEXT_EXTRAS_TRANSACTION"));
        transactionCodes.put("resizeTask", getIntFieldValue(cls, "RESIZE_TASK_TRANSACTION"));
        transactionCodes.put("getLockTaskModeState", getIntFieldValue(cls, "GET_LOCK_TASK_MODE_STATE_TRANSACTION"));
        transactionCodes.put("setDumpHeapDebugLimit", getIntFieldValue(cls, "SET_DUMP_HEAP_DEBUG_LIMIT_TRANSACTION"));
        transactionCodes.put("dumpHeapFinished", getIntFieldValue(cls, "DUMP_HEAP_FINISHED_TRANSACTION"));
        transactionCodes.put("setVoiceKeepAwake", getIntFieldValue(cls, "SET_VOICE_KEEP_AWAKE_TRANSACTION"));
        transactionCodes.put("updateLockTaskPackages", getIntFieldValue(cls, "UPDATE_LOCK_TASK_PACKAGES_TRANSACTION"));
        transactionCodes.put("noteAlarmStart", getIntFieldValue(cls, "NOTE_ALARM_START_TRANSACTION"));
        transactionCodes.put("noteAlarmFinish", getIntFieldValue(cls, "NOTE_ALARM_FINISH_TRANSACTION"));
        transactionCodes.put("getPackageProcessState", getIntFieldValue(cls, "GET_PACKAGE_PROCESS_STATE_TRANSACTION"));
        transactionCodes.put("showLockTaskEscapeMessage", getIntFieldValue(cls, "SHOW_LOCK_TASK_ESCAPE_MESSAGE_TRANSACTION"));
        transactionCodes.put("updateDeviceOwner", getIntFieldValue(cls, "UPDATE_DEVICE_OWNER_TRANSACTION"));
        transactionCodes.put("keyguardGoingAway", getIntFieldValue(cls, "KEYGUARD_GOING_AWAY_TRANSACTION"));
        transactionCodes.put("registerUidObserver", getIntFieldValue(cls, "REGISTER_UID_OBSERVER_TRANSACTION"));
        transactionCodes.put("unregisterUidObserver", getIntFieldValue(cls, "UNREGISTER_UID_OBSERVER_TRANSACTION"));
        transactionCodes.put("showAssistFromActivity", getIntFieldValue(cls, "SHOW_ASSIST_FROM_ACTIVITY_TRANSACTION"));
        transactionCodes.put("isRootVoiceInteraction", getIntFieldValue(cls, "IS_ROOT_VOICE_INTERACTION_TRANSACTION"));
        transactionCodes.put("startBinderTracking", getIntFieldValue(cls, "START_BINDER_TRACKING_TRANSACTION"));
        transactionCodes.put("stopBinderTrackingAndDump", getIntFieldValue(cls, "STOP_BINDER_TRACKING_AND_DUMP_TRANSACTION"));
        transactionCodes.put("positionTaskInStack", getIntFieldValue(cls, "POSITION_TASK_IN_STACK_TRANSACTION"));
        transactionCodes.put("getActivityStackId", getIntFieldValue(cls, "GET_ACTIVITY_STACK_ID_TRANSACTION"));
        transactionCodes.put("exitFreeformMode", getIntFieldValue(cls, "EXIT_FREEFORM_MODE_TRANSACTION"));
        transactionCodes.put("moveTaskToDockedStack", getIntFieldValue(cls, "MOVE_TASK_TO_DOCKED_STACK_TRANSACTION"));
        transactionCodes.put("suppressResizeConfigChanges", getIntFieldValue(cls, "SUPPRESS_RESIZE_CONFIG_CHANGES_TRANSACTION"));
        transactionCodes.put("moveTasksToFullscreenStack", getIntFieldValue(cls, "MOVE_TASKS_TO_FULLSCREEN_STACK_TRANSACTION"));
        transactionCodes.put("moveTopActivityToPinnedStack", getIntFieldValue(cls, "MOVE_TOP_ACTIVITY_TO_PINNED_STACK_TRANSACTION"));
        transactionCodes.put("getAppStartMode", getIntFieldValue(cls, "GET_APP_START_MODE_TRANSACTION"));
        transactionCodes.put("unlockUser", getIntFieldValue(cls, "UNLOCK_USER_TRANSACTION"));
        transactionCodes.put("killPackageDependents", getIntFieldValue(cls, "KILL_PACKAGE_DEPENDENTS_TRANSACTION"));
        transactionCodes.put("activityRelaunched", getIntFieldValue(cls, "ACTIVITY_RELAUNCHED_TRANSACTION"));
        transactionCodes.put("getUriPermissionOwnerForActivity", getIntFieldValue(cls, "GET_URI_PERMISSION_OWNER_FOR_ACTIVITY_TRANSACTION"));
        transactionCodes.put("resizeDockedStack", getIntFieldValue(cls, "RESIZE_DOCKED_STACK_TRANSACTION"));
        transactionCodes.put("setVrMode", getIntFieldValue(cls, "SET_VR_MODE_TRANSACTION"));
        transactionCodes.put("getGrantedUriPermissions", getIntFieldValue(cls, "GET_GRANTED_URI_PERMISSIONS_TRANSACTION"));
        transactionCodes.put("clearGrantedUriPermissions", getIntFieldValue(cls, "CLEAR_GRANTED_URI_PERMISSIONS_TRANSACTION"));
        transactionCodes.put("isAppForeground", getIntFieldValue(cls, "IS_APP_FOREGROUND_TRANSACTION"));
        transactionCodes.put("startLocalVoiceInteraction", getIntFieldValue(cls, "START_LOCAL_VOICE_INTERACTION_TRANSACTION"));
        transactionCodes.put("stopLocalVoiceInteraction", getIntFieldValue(cls, "STOP_LOCAL_VOICE_INTERACTION_TRANSACTION"));
        transactionCodes.put("supportsLocalVoiceInteraction", getIntFieldValue(cls, "SUPPORTS_LOCAL_VOICE_INTERACTION_TRANSACTION"));
        transactionCodes.put("notifyPinnedStackAnimationEnded", getIntFieldValue(cls, "NOTIFY_PINNED_STACK_ANIMATION_ENDED_TRANSACTION"));
        transactionCodes.put("setLenientBackgroundCheck", getIntFieldValue(cls, "SET_LENIENT_BACKGROUND_CHECK_TRANSACTION"));
        transactionCodes.put("getMemoryTrimLevel", getIntFieldValue(cls, "GET_MEMORY_TRIM_LEVEL_TRANSACTION"));
        transactionCodes.put("resizePinnedStack", getIntFieldValue(cls, "RESIZE_PINNED_STACK_TRANSACTION"));
        transactionCodes.put("sendIdleJobTrigger", getIntFieldValue(cls, "SEND_IDLE_JOB_TRIGGER_TRANSACTION"));
        transactionCodes.put("sendIntentSender", getIntFieldValue(cls, "SEND_INTENT_SENDER_TRANSACTION"));
        transactionCodes.put("setVrThread", getIntFieldValue(cls, "SET_VR_THREAD_TRANSACTION"));
        transactionCodes.put("setRenderThread", getIntFieldValue(cls, "SET_RENDER_THREAD_TRANSACTION"));
        // Keys are unique in this list, so no entry overwrites another and the map has one entry
        // per line above.
        transactionCodes.put("updateAssets", getIntFieldValue(cls, "UPDATE_ASSETS_TRANSACTION"));
        return transactionCodes;
    }

    /**
     * Adds the interfaces that cls and each of its superclasses list directly. Super-interfaces of
     * those interfaces are not followed, because getInterfaces only returns the direct ones. The
     * set removes duplicates across levels.
     */
    private static void collectInterfaces(Class<?> cls, HashSet<Class<?>> interfaces) {
        if (cls == null) {
            return;
        }
        Class<?>[] interfs = cls.getInterfaces();
        if (interfs.length != 0) {
            interfaces.addAll(Arrays.asList(interfs));
        }
        // The walk stops once the superclass is Object. For an interface, or for Object itself,
        // getSuperclass is null, so the recursive call returns right away.
        if (cls.getSuperclass() != Object.class) {
            collectInterfaces(cls.getSuperclass(), interfaces);
        }
    }

    /**
     * Replaces null arguments in int and boolean slots with 0 and false, because Method.invoke
     * rejects null for a primitive parameter. Other primitive slots, such as long or float, are
     * left null. For example, types (int, String, boolean) with args (null, null, null) become (0,
     * null, false). args must be at least as long as paramTypes.
     */
    public static void fillPrimitiveDefaults(Class<?>[] paramTypes, Object[] args) {
        for (int i = 0; i < paramTypes.length; i++) {
            if (paramTypes[i] == int.class && args[i] == null) {
                args[i] = 0;
            } else if (paramTypes[i] == boolean.class && args[i] == null) {
                args[i] = false;
            }
        }
    }

    /**
     * Gives false for a null field or instance, or when the write throws; otherwise it returns
     * whatever RefField.set reports.
     */
    public static <T> boolean trySetField(RefField<T> field, Object instance, T value) {
        if (field == null || instance == null) {
            return false;
        }
        try {
            // Every Throwable is swallowed, so a failed write only shows up in the false result
            // and is never logged.
            return field.set(instance, value);
        } catch (Throwable ignored) {

        }
        return false;
    }

    /**
     * Writes value into the static field. A null field or any throw gives false.
     */
    public static <T> boolean trySetStaticField(RefStaticField<T> staticField, T value) {
        // A null field is treated as a failed write rather than an error.
        if (staticField == null) {
            return false;
        }
        try {
            return staticField.set(value);
        } catch (Throwable ignored) {

        }
        return false;
    }

    /**
     * Class.isInstance gives false for a null obj, and it also matches subclasses and implementing
     * classes.
     */
    public static boolean isInstanceOf(Class<?> typeClass, Object obj) {
        return typeClass.isInstance(obj);
    }

    /**
     * Searches the runtime class of instance and its superclasses, so a private field of a
     * superclass can be written too. The field is made accessible before the write, and any
     * failure of Field.set, such as a value of the wrong type, gives false.
     */
    public static boolean setFieldValue(Object instance, String fieldName, Object value) {
        Field field = findFieldByFilter(instance.getClass(), (field1 -> {
            return hasFieldName(fieldName, field1);
        }));
        if (field != null) {
            // The accessible flag is left set after the write; nothing here resets it.
            if (!field.isAccessible()) {
                field.setAccessible(true);
            }
            try {
                field.set(instance, value);
                return true;
            } catch (Throwable ignored) {
            }
        }
        return false;
    }

    /**
     * The one-argument Class.forName uses the class loader that loaded this class and initializes
     * the class. Catching Throwable means a class that exists but fails linking or static
     * initialization also gives false.
     */
    public static boolean classExists(String fqClassName) {
        try {
            Class.forName(fqClassName);
            return true;
        } catch (Throwable ignored) {
        }
        return false;
    }

    /**
     * Exact, case-sensitive comparison of field names.
     */
    private static boolean hasFieldName(String name, Field field) {
        return field.getName().equals(name);
    }

    /**
     * Finds the generic type arguments of a type string and returns them as classes, or null if
     * they cannot be resolved. The cls string is only the cache key, type is the text to parse,
     * curClass provides both the loader for the argument classes and the superclass chain to
     * climb, and classLoader chooses the cache partition. A null curClass gives null without
     * reading or changing the cache.
     */
    public static Class<?>[] resolveTypeArguments(String cls, String type, Class<?> curClass, ClassLoader classLoader) {
        if (curClass == null) {
            return null;
        }
        HashMap<String, Class<?>[]> clsTypesMap;
        Class<?>[] typeArr;
        // A missing partition is created here, and typeArr stays null, so the first lookup for a
        // loader always goes on to parse.
        synchronized (classCache) {
            clsTypesMap = classCache.get(classLoader);
            if (clsTypesMap == null) {
                clsTypesMap = new HashMap<>();
                classCache.put(classLoader, clsTypesMap);
                typeArr = null;
            } else {
                typeArr = clsTypesMap.get(cls);
            }
        }
        if (typeArr != null) {
            // A cache hit returns the stored array itself, shared by every caller, or null when
            // the entry is the failure marker.
            return emptyToNull(typeArr);
        }
        // The arguments are taken from between the first '<' and the first '>'. For example,
        // "p.Foo<java.lang.String, java.lang.Integer>" splits into "java.lang.String" and "
        // java.lang.Integer", and after trimming these resolve to String.class and Integer.class.
        int idx = type.indexOf("<");
        // A '<' at index 0, or no '<' at all, is handled as a type without arguments and goes to
        // the superclass walk below; so does a string with '<' but no '>'.
        if (idx > 0) {
            String[] typeStrings;
            int idxEnd = type.indexOf(">");
            if (idxEnd > 0 && (typeStrings = type.substring(idx + 1, idxEnd).split(",")) != null) {
                String typeList = type.substring(idx + 1, idxEnd);
                // Only the exact text "K, V" is matched. It returns null without caching, so the
                // same input is parsed again on the next call.
                if ("K, V".equals(typeList)) {
                    return null;
                }
                Class<?>[] resolved = new Class<?>[typeStrings.length];
                for (int i = 0; i < typeStrings.length; i++) {
                    // Because the cut stops at the first '>', a nested argument such as
                    // java.util.List<java.lang.String> reaches forName as
                    // "java.util.List<java.lang.String" and fails; a type variable name such as
                    // "T" fails the same way.
                    String tStr = typeStrings[i].trim();
                    try {
                        // Arguments are loaded with the loader of the class whose generic text is
                        // being parsed, which after a superclass step is that superclass's loader,
                        // not classLoader. Loading also initializes the class.
                        resolved[i] = Class.forName(tStr, true, curClass.getClassLoader());
                    } catch (ClassNotFoundException e) {
                        // One unresolvable argument makes the whole lookup fail, and the failure
                        // is cached for cls, so later calls with the same key return null at once.
                        return cacheNullResult(clsTypesMap, cls);
                    }
                }
                // The result is stored under a separate lock from the first lookup, so two threads
                // can resolve the same key at the same time; the later put simply replaces the
                // earlier one.
                synchronized (classCache) {
                    clsTypesMap.put(cls, resolved);
                }
                return resolved;
            }
        }
        // With no arguments in the text, the search climbs one level and parses the generic
        // superclass of curClass instead, still under the same cls key.
        Class<?> superclass = curClass.getSuperclass();
        // Reaching Object, or having no superclass as with an interface, ends the search with a
        // cached failure.
        if (Object.class == superclass || superclass == null) {
            return cacheNullResult(clsTypesMap, cls);
        }
        Type genericSuperclass = curClass.getGenericSuperclass();
        if (genericSuperclass == null) {
            return cacheNullResult(clsTypesMap, cls);
        }
        // Both forms give "pkg.Raw<args>" for a parameterized superclass; for a plain superclass
        // toString gives "class pkg.Name", which holds no '<' and so only continues the climb. For
        // example, a class declared as extending java.util.ArrayList<java.lang.String> resolves to
        // String.class at the first step up.
        String typeName = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? genericSuperclass.getTypeName() : genericSuperclass.toString();
        return resolveTypeArguments(cls, typeName, superclass, classLoader);
    }

    /**
     * Uses the type's name both as the cache key and as the text to parse, with cls supplying the
     * loader and the superclass fallback. For example, a field of generic type
     * java.util.List<java.lang.String> gives String.class. A null type gives null.
     */
    public static Class<?>[] resolveTypeArgumentsOf(Type type, Class<?> cls) {
        if (type == null) {
            return null;
        }
        String typeName = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? type.getTypeName() : type.toString();
        return resolveTypeArguments(typeName, typeName, cls, cls.getClassLoader());
    }

    /**
     * Stores the marker instead of null because HashMap.get returns null both for a missing key
     * and for a stored null, and a missing key must still lead to parsing. It returns null so
     * callers can return its result directly.
     */
    private static Class<?>[] cacheNullResult(HashMap<String, Class<?>[]> clsTypesMap, String cls) {
        synchronized (classCache) {
            clsTypesMap.put(cls, EMPTY_CLASSES);
        }
        return null;
    }

    /**
     * The test is by reference. Resolved arrays always have at least one entry, since split never
     * returns an empty array here, so only the marker is ever empty.
     */
    private static Class<?>[] emptyToNull(Class<?>[] typeArr) {
        return EMPTY_CLASSES == typeArr ? null : typeArr;
    }

    /**
     * Gives defaultValue for a null field or instance, or when the read throws. A successful read
     * of a null field value returns null, not defaultValue.
     */
    public static <T> T getFieldSafely(RefField<T> field, Object instance, T defaultValue) {
        if (field == null || instance == null) {
            return defaultValue;
        }
        try {
            return field.getOrThrow(instance);
        } catch (Throwable ignored) {
        }
        return defaultValue;
    }

    /**
     * The same pattern for a static field: a null field or a throwing read gives defaultValue,
     * while a successful read of null returns null.
     */
    public static <T> T supplyOrDefault(RefStaticField<T> staticField, T defaultValue) {
        if (staticField != null) {
            try {
                return staticField.getOrThrow();
            } catch (Throwable ignored) {
            }
        }
        return defaultValue;
    }

    /**
     * Works like findMethod for fields: it walks from clazz up to but not including Object, makes
     * the first match accessible, and moves up on any exception. Unlike findFieldByFilter, it
     * never looks at Object's own fields.
     */
    public static Field findDeclaredField(Class<?> clazz, String fieldName) throws NoSuchFieldException {
        while (clazz != null && clazz != Object.class) {
            try {
                Field field = clazz.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field;
            } catch (Exception e) {
                clazz = clazz.getSuperclass();
            }
        }
        // Thrown only when no class below Object declares the name.
        throw new NoSuchFieldException(fieldName);
    }

    /**
     * Fixed map from content-provider method names to the static int constants of
     * ContentProviderRef.TYPE. Missing constants give -1, as with the activity map.
     */
    private static Map<String, Integer> getContentProviderTransactionCodes() {
        Class<?> cls = ContentProviderRef.TYPE;
        Map<String, Integer> transactionCodes = new HashMap<>();
        transactionCodes.put("query", getIntFieldValue(cls, "QUERY_TRANSACTION"));
        transactionCodes.put("getType", getIntFieldValue(cls, "GET_TYPE_TRANSACTION"));
        transactionCodes.put("insert", getIntFieldValue(cls, "INSERT_TRANSACTION"));
        transactionCodes.put("delete", getIntFieldValue(cls, "DELETE_TRANSACTION"));
        transactionCodes.put("update", getIntFieldValue(cls, "UPDATE_TRANSACTION"));
        transactionCodes.put("bulkInsert", getIntFieldValue(cls, "BULK_INSERT_TRANSACTION"));
        transactionCodes.put("openFile", getIntFieldValue(cls, "OPEN_FILE_TRANSACTION"));
        transactionCodes.put("openAssetFile", getIntFieldValue(cls, "OPEN_ASSET_FILE_TRANSACTION"));
        transactionCodes.put("applyBatch", getIntFieldValue(cls, "APPLY_BATCH_TRANSACTION"));
        transactionCodes.put("call", getIntFieldValue(cls, "CALL_TRANSACTION"));
        transactionCodes.put("getStreamTypes", getIntFieldValue(cls, "GET_STREAM_TYPES_TRANSACTION"));
        transactionCodes.put("openTypedAssetFile", getIntFieldValue(cls, "OPEN_TYPED_ASSET_FILE_TRANSACTION"));
        // The key and the constant name are spelled differently here; the lookup uses the
        // constant's exact name, and the map key is the name used for the method.
        transactionCodes.put("createCancellationSignal", getIntFieldValue(cls, "CREATE_CANCELATION_SIGNAL_TRANSACTION"));
        transactionCodes.put("canonicalize", getIntFieldValue(cls, "CANONICALIZE_TRANSACTION"));
        transactionCodes.put("uncanonicalize", getIntFieldValue(cls, "UNCANONICALIZE_TRANSACTION"));
        transactionCodes.put("refresh", getIntFieldValue(cls, "REFRESH_TRANSACTION"));
        transactionCodes.put("checkUriPermission", getIntFieldValue(cls, "CHECK_URI_PERMISSION_TRANSACTION"));
        transactionCodes.put("getTypeAsync", getIntFieldValue(cls, "GET_TYPE_ASYNC_TRANSACTION"));
        transactionCodes.put("canonicalizeAsync", getIntFieldValue(cls, "CANONICALIZE_ASYNC_TRANSACTION"));
        return transactionCodes;
    }

    /**
     * Picks the source of codes by class. ContentProviderStub.TYPE uses the fixed content-provider
     * list at every API level, ActivityManagerStub.TYPE uses the fixed activity list only at API
     * level N_MR1 (25) and below, and any other class is scanned for its own constants.
     */
    public static Map<String, Integer> getTransactionCodes(Class<?> paramClass) {
        if (paramClass == ContentProviderStub.TYPE) {
            return getContentProviderTransactionCodes();
        }
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1 && paramClass == ActivityManagerStub.TYPE) {
            return getActivityTransactionCodes();
        }
        // Read the static TRANSACTION_* constants of a generated AIDL stub
        Field[] fields = paramClass.getDeclaredFields();
        Map<String, Integer> map = new HashMap<>();
        for (Field field : fields) {
            // Only fields typed int or Integer are considered; all others are skipped before their
            // modifiers or names are checked.
            if (field.getType() != Integer.class && field.getType() != Integer.TYPE) {
                continue;
            }
            if (!Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            if (!field.getName().startsWith("TRANSACTION_")) {
                continue;
            }
            // The key is the rest of the field name after the prefix, so TRANSACTION_getTasks
            // becomes "getTasks", with its case kept.
            String methodName = field.getName().substring("TRANSACTION_".length());
            // The accessible flag is changed only if it was off, and it is restored in the finally
            // block, so the field keeps the setting it had before the call.
            boolean restore = !field.isAccessible();
            try {
                if (restore) {
                    field.setAccessible(true);
                }
                map.put(methodName, field.getInt(null));
            } catch (IllegalAccessException e) {
                // An unreadable field is printed and left out of the map; the scan goes on with
                // the next field.
                e.printStackTrace();
            } finally {
                if (restore) {
                    field.setAccessible(false);
                }
            }
        }
        return map;
    }

    /**
     * Adds the interfaces that cls lists directly and that extend IInterface, without IInterface
     * itself. The walk goes up the superclass chain only until some level has added something. For
     * example, a class extending Base and implementing IFoo, where IFoo extends IInterface, gives
     * {IFoo}, and Base is never visited.
     */
    private static void collectInterfaceTypes(Class<?> cls, HashSet<Class<?>> interfaces) {
        if (cls == null) {
            return;
        }
        Class<?>[] interfs = cls.getInterfaces();
        if (interfs.length != 0) {
            for (Class<?> c : interfs) {
                if (c != IInterface.class && IInterface.class.isAssignableFrom(c)) {
                    interfaces.add(c);
                }
            }
            // The size test also counts entries the caller put in the set before this call, so a
            // set that already held an entry stops the walk at the first class that lists any
            // interface.
            if (interfaces.size() > 0) {
                return;
            }
        }
        // The climb ends at Object or IInterface. For an interface the superclass is null, and the
        // recursive call returns at its null check.
        if (!(cls.getSuperclass() == Object.class || cls.getSuperclass() == IInterface.class)) {
            collectInterfaceTypes(cls.getSuperclass(), interfaces);
        }
    }

    /**
     * Reads a static int field declared on cls itself, not inherited, and gives -1 for any
     * failure: a missing field, an instance field (the null receiver fails), a value that getInt
     * cannot return as an int, or an access error.
     */
    private static int getIntFieldValue(Class<?> cls, String fieldName) {
        try {
            Field f = cls.getDeclaredField(fieldName);
            boolean needRestore = false;
            if (!f.isAccessible()) {
                needRestore = true;
            }
            try {
                if (needRestore) {
                    f.setAccessible(true);
                }
                int value = f.getInt(null);
                // The accessible flag is turned back off only after a successful read.
                if (needRestore) {
                    f.setAccessible(false);
                }
                return value;
            } catch (Throwable th) {
            }
        } catch (Throwable th) {
        }
        return -1;
    }

    /**
     * The result starts with paramClass when it is an interface assignable to IInterface,
     * including IInterface itself, and then adds what collectInterfaceTypes finds. The array order
     * follows the HashSet and is not fixed.
     */
    public static Class<?>[] getInterfaceTypes(Class<?> paramClass) {
        HashSet hashSet = new HashSet();
        if (paramClass.isInterface() && IInterface.class.isAssignableFrom(paramClass)) {
            hashSet.add(paramClass);
        }
        collectInterfaceTypes(paramClass, hashSet);
        Class[] types = new Class[hashSet.size()];
        hashSet.toArray(types);
        return types;
    }

    /**
     * Returns the directly listed interfaces of paramClass and its superclasses, with duplicates
     * removed and no fixed order.
     */
    public static Class<?>[] getAllInterfaces(Class<?> paramClass) {
        HashSet hashSet = new HashSet();
        collectInterfaces(paramClass, hashSet);
        Class[] types = new Class[hashSet.size()];
        hashSet.toArray(types);
        return types;
    }

    /**
     * Gives the zero value for primitives and their wrappers, because toPrimitiveType maps a
     * wrapper first; for example, Long.class gives 0L and Boolean.class gives false. A null class
     * gives Integer 0.
     */
    public static Object getDefaultValue(Class<?> cls) {
        Class primType = toPrimitiveType(cls);
        if (primType == null) {
            return 0;
        }
        if (boolean.class == primType) {
            return false;
        }
        if (int.class == primType) {
            return 0;
        }
        if (long.class == primType) {
            return 0L;
        }
        if (short.class == primType) {
            return (short) 0;
        }
        if (byte.class == primType) {
            return (byte) 0;
        }
        if (double.class == primType) {
            return 0.0d;
        }
        if (float.class == primType) {
            return 0f;
        }
        if (char.class == primType) {
            return (char) 0;
        }
        // void, and every non-primitive type that is not a list type, fall through to the null
        // result. A list type gets a new instance from ParcelListHelper, built from an empty
        // ArrayList.
        if (ParcelListHelper.isListType(cls)) {
            return ParcelListHelper.newListInstance(cls, new ArrayList());
        }
        return null;
    }
}
