/*
 * Binder receiver that stands in for an IIntentReceiver, rewriting each broadcast before passing
 * it to the wrapped target through reflection. If the extras form a valid SandboxIntentWrapper,
 * the inner intent is delivered, provided its user id is negative or matches the current user;
 * other intents go through IntentFixer. Marker extras can override the result code, data and
 * extras, and some Wi-Fi extras are rewritten when fake location is on. Screen on/off broadcasts
 * are dropped when the app's config asks for it.
 */
package android.hook;

import android.content.IIntentReceiver;
import android.content.Intent;
import android.os.Bundle;
import android.os.IInterface;

import com.jalsatix.virtual.core.AppProcess;
import com.jalsatix.virtual.core.SandboxEngine;
import com.jalsatix.virtual.tool.compat.UserHandleCompat;

public class IntentReceiverProxy extends IIntentReceiver.Stub {
    /**
     * Original receiver; each delivery goes to it through ReceiverReflect.performReceive rather
     * than a direct interface call.
     */
    private final IInterface target;

    public IntentReceiverProxy(IInterface iInterface) {
        this.target = iInterface;
    }

    public IInterface getTarget() {
        return this.target;
    }

    public void dispatchReceive(Intent intent, int resultCode, String resultData, Bundle resultExtras, boolean ordered, boolean sticky) {
        // Local entry point that delivers with sendingUser fixed at 0.
        performReceive(intent, resultCode, resultData, resultExtras, ordered, sticky, 0);
    }

    @Override
    public void performReceive(Intent intent, int resultCode, String resultData, Bundle resultExtras, boolean ordered, boolean sticky, int sendingUser) {
        Intent receivedIntent;
        SandboxIntentWrapper wrapper;
        Bundle extras = intent.getExtras();
        if (extras != null) {
            SandboxIntentWrapper candidate = new SandboxIntentWrapper(extras);
            if (candidate.isValid()) {
                wrapper = candidate;
            } else {
                wrapper = null;
            }
            // When the marker is present, resultExtras is always replaced, becoming null if the
            // inner extras key is absent, since getBundle has no default.
            if (extras.containsKey("_hasResult_")) {
                resultCode = extras.getInt("_INNER_|_resultCode_", resultCode);
                resultData = extras.getString("_INNER_|_resultData_", resultData);
                resultExtras = extras.getBundle("_INNER_|_resultExtras_");
            }
        } else {
            wrapper = null;
        }
        if (wrapper != null) {
            // drop broadcasts addressed to another virtual user
            if (wrapper.userId < 0 || wrapper.userId == UserHandleCompat.myUserId()) {
                receivedIntent = wrapper.intent;
            } else {
                return;
            }
        } else {
            IntentFixer.fixIntent(intent);
            receivedIntent = intent;
        }
        if (MethodHookBase.isFakeLocationEnable()) {
            if ("android.net.wifi.SCAN_RESULTS".equals(receivedIntent.getAction())) {
                // With fake location on, scan results are reported as not updated and Wi-Fi state
                // changes carry 4, WifiManager.WIFI_STATE_UNKNOWN.
                receivedIntent.putExtra("resultsUpdated", false);
            } else if ("android.net.wifi.WIFI_STATE_CHANGED".equals(receivedIntent.getAction())) {
                receivedIntent.putExtra("wifi_state", 4);
            }
        }
        // The referrer extra is added only when the intent carries no extras at all.
        if (receivedIntent.getExtras() == null) {
            receivedIntent.putExtra("android.intent.extra.REFERRER", "system");
        }
        if (SandboxEngine.getConfig().isDisableReceiveScreenOnOff(AppProcess.getAppPackage(), AppProcess.getAppUserId())) {
            String action = receivedIntent.getAction();
            if ("android.intent.action.SCREEN_OFF".equals(action) || "android.intent.action.SCREEN_ON".equals(action)) {
                return;
            }
        }
        // Arguments are boxed to match the reflected performReceive signature; a dropped broadcast
        // never reaches this call.
        ReceiverReflect.performReceive.call(this.target, receivedIntent, Integer.valueOf(resultCode), resultData, resultExtras, Boolean.valueOf(ordered), Boolean.valueOf(sticky), Integer.valueOf(sendingUser));
    }
}
