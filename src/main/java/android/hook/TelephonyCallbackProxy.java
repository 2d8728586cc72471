package android.hook;

import android.telephony.CellInfo;
import android.telephony.CellLocation;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyDisplayInfo;

import java.util.List;

/**
 * Stands in for a guest's TelephonyCallback while fake location is on (TelephonyRegistryHook puts
 * it in the callback's stub). The stub casts it to the listener kind of each event, so it is each
 * listener kind it passes on to the guest's callback; cell location and cell info are replaced by
 * the sandbox's cell for the app. Events of other kinds are not passed on.
 */
public class TelephonyCallbackProxy extends TelephonyCallback implements TelephonyCallback.CellLocationListener,
        TelephonyCallback.CellInfoListener, TelephonyCallback.ServiceStateListener,
        TelephonyCallback.SignalStrengthsListener, TelephonyCallback.MessageWaitingIndicatorListener,
        TelephonyCallback.CallForwardingIndicatorListener, TelephonyCallback.CallStateListener,
        TelephonyCallback.DataConnectionStateListener, TelephonyCallback.DataActivityListener,
        TelephonyCallback.UserMobileDataStateListener, TelephonyCallback.DisplayInfoListener,
        TelephonyCallback.ActiveDataSubscriptionIdListener {
    private final TelephonyCallback callback;

    public TelephonyCallbackProxy(TelephonyCallback callback) {
        this.callback = callback;
    }

    /** Gives the guest's callback the fake cell at once, as the real registration would. */
    public void notifyCellChanged() {
        onCellLocationChanged(null);
        onCellInfoChanged(null);
    }

    @Override
    public void onCellLocationChanged(CellLocation location) {
        CellLocation fake = PhoneStateListenerProxy.toCellLocation(PhoneStateListenerProxy.getFakeCell());
        if (fake != null && callback instanceof CellLocationListener) {
            ((CellLocationListener) callback).onCellLocationChanged(fake);
        }
    }

    @Override
    public void onCellInfoChanged(List<CellInfo> cellInfo) {
        if (callback instanceof CellInfoListener) {
            ((CellInfoListener) callback).onCellInfoChanged(PhoneStateListenerProxy.toCellInfos(PhoneStateListenerProxy.getFakeCell()));
        }
    }

    @Override
    public void onServiceStateChanged(ServiceState serviceState) {
        if (callback instanceof ServiceStateListener) {
            ((ServiceStateListener) callback).onServiceStateChanged(serviceState);
        }
    }

    @Override
    public void onSignalStrengthsChanged(SignalStrength signalStrength) {
        if (callback instanceof SignalStrengthsListener) {
            ((SignalStrengthsListener) callback).onSignalStrengthsChanged(signalStrength);
        }
    }

    @Override
    public void onMessageWaitingIndicatorChanged(boolean mwi) {
        if (callback instanceof MessageWaitingIndicatorListener) {
            ((MessageWaitingIndicatorListener) callback).onMessageWaitingIndicatorChanged(mwi);
        }
    }

    @Override
    public void onCallForwardingIndicatorChanged(boolean cfi) {
        if (callback instanceof CallForwardingIndicatorListener) {
            ((CallForwardingIndicatorListener) callback).onCallForwardingIndicatorChanged(cfi);
        }
    }

    @Override
    public void onCallStateChanged(int state) {
        if (callback instanceof CallStateListener) {
            ((CallStateListener) callback).onCallStateChanged(state);
        }
    }

    @Override
    public void onDataConnectionStateChanged(int state, int networkType) {
        if (callback instanceof DataConnectionStateListener) {
            ((DataConnectionStateListener) callback).onDataConnectionStateChanged(state, networkType);
        }
    }

    @Override
    public void onDataActivity(int direction) {
        if (callback instanceof DataActivityListener) {
            ((DataActivityListener) callback).onDataActivity(direction);
        }
    }

    @Override
    public void onUserMobileDataStateChanged(boolean enabled) {
        if (callback instanceof UserMobileDataStateListener) {
            ((UserMobileDataStateListener) callback).onUserMobileDataStateChanged(enabled);
        }
    }

    @Override
    public void onDisplayInfoChanged(TelephonyDisplayInfo telephonyDisplayInfo) {
        if (callback instanceof DisplayInfoListener) {
            ((DisplayInfoListener) callback).onDisplayInfoChanged(telephonyDisplayInfo);
        }
    }

    @Override
    public void onActiveDataSubscriptionIdChanged(int subId) {
        if (callback instanceof ActiveDataSubscriptionIdListener) {
            ((ActiveDataSubscriptionIdListener) callback).onActiveDataSubscriptionIdChanged(subId);
        }
    }
}
