/*
 * Changes how a reflected AIDL method reads and writes its parcel arguments when the platform is
 * older than Android O, based on method name and parameter type. readArg and writeArg handle two
 * methods the same way in both directions: openContentUri's Uri travels as a plain string, and
 * getIntentSender's Intent array is preceded by a presence int. All other arguments go to the
 * superclass. isNullArg flags parameter types for a fixed set of ActivityManager methods, and
 * getCallbackIndex returns parameter 0 for two memory-query methods.
 */
package android.hook;

import android.app.ActivityManager;
import android.app.assist.AssistContent;
import android.app.assist.AssistStructure;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.PersistableBundle;
import android.text.TextUtils;

import com.jalsatix.virtual.tool.utils.SLog;

import java.lang.reflect.Method;
import java.lang.reflect.Type;

/**
 * Handle the parameters that need to be compatible under different versions.
 */
class CompatParcelHandler extends AidlMethod {

    /**
     * Passes the token and reflected method to the superclass, which supplies the name, method and
     * TAG members used below.
     */
    public CompatParcelHandler(int token, Method method) {
        super(token, method);
    }

    @Override
    public int getCallbackIndex(String className) {
        // Only the two memory-query methods of the ActivityManager interface class get index 0;
        // any other class or method gets -1.
        if (ActivityManagerRef.TYPE.getName().equals(className)) {
            if ("getMyMemoryState".equals(name)
                    || "getMemoryInfo".equals(name)) {
                return 0;
            }
        }
        return -1;
    }

    @Override
    protected Object readArg(String className, Parcel data, int index, Type type, Class<?> rawClass)
            throws Throwable {
        // The offset is taken before any read so that a failure can be logged with the position
        // where this argument began.
        int pos = data.dataPosition();
        boolean isIntentSender = false;
        // Before O (SDK below 26), getIntentSender's intent array is preceded by a presence int,
        // checked in the branch below.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                && "getIntentSender".equals(this.name)) {
            isIntentSender = true;
        }
        try {
            // Before O, openContentUri's Uri parameters arrive as a string. TextUtils.isEmpty
            // treats both null and "" as absent, so either one yields a null Uri rather than a
            // parse.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                    && "openContentUri".equals(getName())
                    && Uri.class.isAssignableFrom(rawClass)) {
                final String uriString = data.readString();
                if (!TextUtils.isEmpty(uriString)) {
                    return Uri.parse(uriString);
                }
                return null;
            }

            if (isIntentSender && rawClass == Intent[].class) {
                // A zero marker means the intent array is absent.
                int marker = data.readInt();
                // Zero returns null without reading further. Any other value, e.g. 1, leaves the
                // position just after the marker, so the superclass reads the array itself.
                if (marker == 0) {
                    return null;
                }
            }
            // Every other argument, and a present intent array, uses the superclass's default
            // decoding.
            return super.readArg(className, data, index, type, rawClass);
        } catch (Throwable e) {
            // Logs the method name, argument index, type and start offset, then rethrows the same
            // throwable so the caller still sees the failure.
            SLog.w(TAG, "read error:%s[%d], type=%s, pos=%d\n%s", method.getName(), index, type, pos, SLog.getStackTraceString(e));
            throw e;
        }
    }

    @Override
    protected void writeArg(String className, int index, Parcel data, int flags, Type type, Class<?> rawClass, Object arg) throws Exception {
        // Counterpart of readArg's branch: the Uri is written with toString, so the reader's
        // readString and Uri.parse round-trip it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                && "openContentUri".equals(getName())
                && Uri.class.isAssignableFrom(rawClass)) {
            data.writeString(arg.toString());
            return;
        }
        // Mirror of readArg's marker: before O, getIntentSender's intent array follows a 0 (absent)
        // or 1 (present) int.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                && "getIntentSender".equals(getName()) && rawClass == Intent[].class) {
            data.writeInt(arg == null ? 0 : 1);
            // A null array ends right after the 0 marker, matching readArg's early null return. A
            // non-null array is written by the superclass right after the 1.
            if (arg == null) {
                return;
            }
        }

        super.writeArg(className, index, data, flags, type, rawClass, arg);
    }

    /**
     * Reports, for each method name and parameter type, whether the superclass should treat that
     * parameter as a null arg. Nothing is flagged on O or later, or for any class other than the
     * ActivityManager interface.
     */
    @Override
    protected boolean isNullArg(String className, String name, int index, Type type, Class<?> rawClass) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                && ActivityManagerRef.TYPE.getName().equals(className)) {
            // Intent parameters of these methods are flagged. For example, startService with an
            // Intent parameter returns true, while a String parameter of the same method falls
            // through to false.
            if (("startVoiceActivity".equals(name)
                    || "startActivity".equals(name)
                    || "unbroadcastIntent".equals(name)
                    || "publishService".equals(name)
                    || "startActivityAsCaller".equals(name)
                    || "peekService".equals(name)
                    || "broadcastIntent".equals(name)
                    || "unbindFinished".equals(name)
                    || "startService".equals(name)
                    || "startNextMatchingActivity".equals(name)
                    || "launchAssistIntent".equals(name)
                    || "startActivityAndWait".equals(name)
                    || "startActivityAsUser".equals(name)
                    || "stopService".equals(name)
                    || "navigateUpTo".equals(name)
                    || "bindService".equals(name)) && rawClass == Intent.class) {
                return true;
            }

            // AssistStructure and AssistContent are only checked on M (SDK 23) or later. With the
            // outer test this means SDK 23 through 25.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if ("reportAssistContextExtras".equals(name)
                        && (AssistStructure.class.isAssignableFrom(rawClass)
                        || AssistContent.class.isAssignableFrom(rawClass))) {
                    return true;
                }
            }

            if ("releasePersistableUriPermission".equals(name) && Uri.class.isAssignableFrom(rawClass)) {
                return true;
            }

            if ("startActivityIntentSender".equals(name) && IntentSenderRef.TYPE.isAssignableFrom(rawClass)) {
                return true;
            }

            // These Bundle checks use isAssignableFrom, so Bundle subclasses match too.
            // broadcastIntent and reportAssistContextExtras also appear in earlier groups, so more
            // than one of their parameter types is flagged.
            if (("startLocalVoiceInteraction".equals(name)
                    || "broadcastIntent".equals(name)
                    || "finishInstrumentation".equals(name)
                    || "finishReceiver".equals(name)
                    || "requestAssistContextExtras".equals(name)
                    || "reportAssistContextExtras".equals(name)
                    || "getAssistContextExtras".equals(name))
                    && Bundle.class.isAssignableFrom(rawClass)) {
                return true;
            }

            // ComponentName here, and Bitmap, Intent, PersistableBundle, Bundle and Rect in the
            // groups below, are compared with ==, so only the exact class matches, unlike the
            // isAssignableFrom checks.
            if (("setServiceForeground".equals(name)
                    || "getRunningServiceControlPanel".equals(name)
                    || "stopServiceToken".equals(name)
                    || "setVrMode".equals(name)
                    || "getActivityClassForToken".equals(name)
                    || "startInstrumentation".equals(name))
                    && ComponentName.class == rawClass) {
                return true;
            }

            if (("setTaskDescription".equals(name)
                    || "addAppTask".equals(name))
                    && (ActivityManager.TaskDescription.class.isAssignableFrom(rawClass)
                    || Bitmap.class == rawClass
                    || Intent.class == rawClass)) {
                return true;
            }
            if (("openContentUri".equals(name)
                    || "getProviderMimeType".equals(name)
                    || "takePersistableUriPermission".equals(name)
                    || "grantUriPermissionFromOwner".equals(name)
                    || "revokeUriPermissionFromOwner".equals(name)
                    || "revokeUriPermission".equals(name)
                    || "checkUriPermission".equals(name)
                    || "checkGrantUriPermission".equals(name)
                    || "grantUriPermission".equals(name)) && Uri.class.isAssignableFrom(rawClass)) {
                return true;
            }

            if (("launchAssistIntent".equals(name)
                    || "activityStopped".equals(name)
                    || "showAssistFromActivity".equals(name))
                    && (PersistableBundle.class == rawClass || Bundle.class == rawClass)) {
                return true;
            }

            if (("resizeTask".equals(name)
                    || "moveTopActivityToPinnedStack".equals(name))
                    && Rect.class == rawClass) {
                return true;
            }

            // Matches by name suffix, so any class whose name ends in ViolationInfo counts,
            // including a nested one such as StrictMode$ViolationInfo.
            if ("handleApplicationStrictModeViolation".equals(name)
                    && rawClass.getName().endsWith("ViolationInfo")) {
                return true;
            }

            if ("registerReceiver".equals(name) && IntentFilter.class == rawClass) {
                return true;
            }
        }
        return false;
    }
}
