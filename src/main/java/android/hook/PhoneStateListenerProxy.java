/*
 * Forwards every overridden callback unchanged to the wrapped listener except two. For cell
 * location and cell info, the real values passed in are ignored and replaced by the fake cell
 * fetched at each event for the calling app's user and package. The static helpers build those
 * replacement values. refresh triggers both replacements at once.
 */
package android.hook;

import android.os.Looper;
import android.telephony.CellInfo;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyDisplayInfo;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import com.jalsatix.virtual.core.AppProcess;
import com.jalsatix.virtual.core.api.VLocationManager;
import com.jalsatix.virtual.models.CellData;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * Stands in for a guest's PhoneStateListener while fake location is on (TelephonyRegistryHook
 * puts it in the listener's stub): the stub's events come here and go on to the guest's listener,
 * with the cell location and cell info replaced by the sandbox's cell for the app.
 */
public class PhoneStateListenerProxy extends PhoneStateListener {
    /**
     * The guest's listener, which receives every event after any replacement.
     */
    private final PhoneStateListener listener;

    public PhoneStateListenerProxy(PhoneStateListener listener) {
        // Callbacks of this proxy run on the main looper; the other constructor runs them on the
        // given executor.
        super(Looper.getMainLooper());
        this.listener = listener;
    }

    public PhoneStateListenerProxy(PhoneStateListener listener, Executor executor) {
        super(executor);
        this.listener = listener;
    }

    /**
     * Fetched anew on every event, so a cell changed in the sandbox shows up at the next event.
     */
    static CellData getFakeCell() {
        return VLocationManager.get().getCell(AppProcess.getAppUserId(), AppProcess.getAppPackage());
    }

    /** The cell's location, null when no cell is set. */
    static CellLocation toCellLocation(CellData cell) {
        if (cell == null) {
            return null;
        }
        // Type 2 becomes a CDMA location; every other type becomes a GsmCellLocation built from
        // the same bundle.
        if (cell.cellType == 2) {
            return new CdmaCellLocation(CellDataConverter.toCellLocationBundle(cell));
        }
        return new GsmCellLocation(CellDataConverter.toCellLocationBundle(cell));
    }

    /** The cell as the registered cell, an empty list when none is set. */
    static List<CellInfo> toCellInfos(CellData cell) {
        List<CellInfo> infos = new ArrayList<>();
        // A null result from the converter also yields an empty list, so the guest sees no cells
        // rather than null.
        CellInfo info = cell != null ? CellDataConverter.toRegisteredCellInfo(cell) : null;
        if (info != null) {
            infos.add(info);
        }
        return infos;
    }

    /** Gives the guest's listener the fake cell at once, as the real registration would. */
    public void refresh() {
        // Null arguments are fine because both handlers ignore what they are given.
        onCellLocationChanged(null);
        onCellInfoChanged(null);
    }

    @Override
    public void onCellLocationChanged(CellLocation location) {
        CellLocation fake = toCellLocation(getFakeCell());
        // With no fake cell the event is dropped, so the real location is not passed on.
        if (fake != null) {
            listener.onCellLocationChanged(fake);
        }
    }

    @Override
    public void onCellInfoChanged(List<CellInfo> cellInfo) {
        // Always forwarded, possibly as an empty list when no fake cell is set.
        listener.onCellInfoChanged(toCellInfos(getFakeCell()));
    }

    @Override
    public void onServiceStateChanged(ServiceState serviceState) {
        // Events that carry no position are passed on as they are.
        listener.onServiceStateChanged(serviceState);
    }

    @Override
    public void onSignalStrengthChanged(int asu) {
        listener.onSignalStrengthChanged(asu);
    }

    @Override
    public void onSignalStrengthsChanged(SignalStrength signalStrength) {
        listener.onSignalStrengthsChanged(signalStrength);
    }

    @Override
    public void onMessageWaitingIndicatorChanged(boolean mwi) {
        listener.onMessageWaitingIndicatorChanged(mwi);
    }

    @Override
    public void onCallForwardingIndicatorChanged(boolean cfi) {
        listener.onCallForwardingIndicatorChanged(cfi);
    }

    @Override
    public void onCallStateChanged(int state, String phoneNumber) {
        listener.onCallStateChanged(state, phoneNumber);
    }

    @Override
    public void onDataConnectionStateChanged(int state) {
        listener.onDataConnectionStateChanged(state);
    }

    @Override
    public void onDataConnectionStateChanged(int state, int networkType) {
        listener.onDataConnectionStateChanged(state, networkType);
    }

    @Override
    public void onDataActivity(int direction) {
        listener.onDataActivity(direction);
    }

    @Override
    public void onUserMobileDataStateChanged(boolean enabled) {
        listener.onUserMobileDataStateChanged(enabled);
    }

    @Override
    public void onDisplayInfoChanged(TelephonyDisplayInfo telephonyDisplayInfo) {
        listener.onDisplayInfoChanged(telephonyDisplayInfo);
    }

    @Override
    public void onActiveDataSubscriptionIdChanged(int subId) {
        listener.onActiveDataSubscriptionIdChanged(subId);
    }
}
