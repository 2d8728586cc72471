/*
 * Gathers reflective handles into ActivityThread and three of its nested classes, each bound by
 * its binary name with $. The outer handles reach the thread's Instrumentation, its message
 * Handler and the static package and permission manager interfaces. MessageCodes holds the
 * what-codes of H's messages. RecordFields and ResultFields reach the fields of an activity's
 * client record and of a pending result delivery.
 */
package android.hook;

import android.app.Instrumentation;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;

import java.util.List;

/**
 * Mirror of android.app.ActivityThread, its message handler H, ActivityClientRecord and
 * ResultData.
 */
public class ActivityThreadFields {
    public static Class<?> TYPE = ReflectionHelper.bindClassByName(ActivityThreadFields.class, "android.app.ActivityThread");
    public static RefField<Instrumentation> mInstrumentation;
    public static RefField<Handler> mH;
    public static RefStaticField<IInterface> sPackageManager;
    public static RefStaticField<IInterface> sPermissionManager;

    /**
     * The message codes are read from H's static int fields instead of being written as constants,
     * so they follow the values the running platform defines.
     */
    public static class MessageCodes {
        public static Class<?> TYPE = ReflectionHelper.bindClassByName(MessageCodes.class, "android.app.ActivityThread$H");
        public static IntStaticField LAUNCH_ACTIVITY;
        public static IntStaticField EXECUTE_TRANSACTION;
        public static IntStaticField SEND_RESULT;
        public static IntStaticField SCHEDULE_CRASH;
    }

    public static class RecordFields {
        public static Class<?> TYPE = ReflectionHelper.bindClassByName(RecordFields.class, "android.app.ActivityThread$ActivityClientRecord");
        public static RefField<Intent> intent;
        public static RefField<ActivityInfo> activityInfo;
        public static RefField<Object> packageInfo;
        public static RefField<Object> mActivityOptions;
        public static RefField<IBinder> token;
        public static RefField<Boolean> isTopResumedActivity;
    }

    public static class ResultFields {
        public static Class<?> TYPE = ReflectionHelper.bindClassByName(ResultFields.class, "android.app.ActivityThread$ResultData");
        public static RefField<IBinder> token;
        public static RefField<List> results;
    }
}
