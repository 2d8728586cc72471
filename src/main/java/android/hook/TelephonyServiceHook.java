package android.hook;

import android.content.Context;
import android.os.Bundle;
import android.telephony.CellIdentityGsm;
import android.telephony.CellInfo;
import android.telephony.NeighboringCellInfo;

import com.jalsatix.virtual.models.CellData;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Proxies the "phone" binder service (ITelephony): the caller's package and uid in its calls
 * become the host's. While fake location is on for the app, the cell queries answer the sandbox's
 * cell for the app, as its phone-state listener hears it, without reaching the service.
 */
public class TelephonyServiceHook extends BinderInterfaceProxy {

    public TelephonyServiceHook() {
        super("com.android.internal.telephony.ITelephony", Context.TELEPHONY_SERVICE);
    }

    /**
     * The cell query's answer for the app's cell (none when none is set). getCellLocation answers
     * a bundle on the levels whose method returns one, else the cell's identity, an empty one with
     * no cell, as the service answers when it tells no place.
     */
    private static Object getFakeCellAnswer(Method method) {
        CellData cell = PhoneStateListenerProxy.getFakeCell();
        if (method.getName().equals("getAllCellInfo")) {
            return PhoneStateListenerProxy.toCellInfos(cell);
        }
        if (method.getName().equals("getNeighboringCellInfo")) {
            List<NeighboringCellInfo> infos = new ArrayList<>();
            if (cell != null) {
                infos.add(CellDataConverter.toNeighboringCellInfo(cell));
            }
            return infos;
        }
        if (method.getReturnType() == Bundle.class) {
            return cell != null ? CellDataConverter.toCellLocationBundle(cell) : new Bundle();
        }
        List<CellInfo> infos = PhoneStateListenerProxy.toCellInfos(cell);
        return infos.isEmpty() ? new CellIdentityGsm() : infos.get(0).getCellIdentity();
    }

    protected final MethodInvoker cellInvoker = (who, method, args) -> {
        if (isFakeLocationEnable()) {
            return getFakeCellAnswer(method);
        }
        ArgFixer.sanitizePackageArgs(args);
        return method.invoke(who, args);
    };

    @Override
    protected void registerHooks() {
        add("getAllCellInfo", cellInvoker);
        add("getCellLocation", cellInvoker);
        add("getNeighboringCellInfo", cellInvoker);
        add("requestCellInfoUpdate", proxyIndex0);
        add("requestCellInfoUpdateWithWorkSource", proxyIndex0);
        add("getLastKnownCellIdentity", proxyIndex0);
        add("call", proxyIndex0);
        add("isRadioOn", proxyIndex0);
        add("isRadioOnWithFeature", proxyIndex0);
        add("isRadioOnForSubscriber", proxyIndex0);
        add("isRadioOnForSubscriberWithFeature", proxyIndex0);
        add("getCallStateForSubscription", proxyIndex0);
        add("getCdmaEriIconIndex", proxyIndex0);
        add("getCdmaEriIconIndexForSubscriber", proxyIndex0);
        add("getCdmaEriIconMode", proxyIndex0);
        add("getCdmaEriIconModeForSubscriber", proxyIndex0);
        add("getCdmaEriText", proxyIndex0);
        add("getCdmaEriTextForSubscriber", proxyIndex0);
        add("getVoiceMessageCountForSubscriber", proxyIndex0);
        add("getVisualVoicemailSettings", proxyIndex0);
        add("getVisualVoicemailPackageName", proxyIndex0);
        add("enableVisualVoicemailSmsFilter", proxyIndex0);
        add("disableVisualVoicemailSmsFilter", proxyIndex0);
        add("getVisualVoicemailSmsFilterSettings", proxyIndex0);
        add("sendVisualVoicemailSmsForSubscriber", proxyIndex0);
        add("sendDialerSpecialCode", proxyIndex0);
        add("getNetworkTypeForSubscriber", proxyIndex0);
        add("getDataNetworkType", proxyIndex0);
        add("getDataNetworkTypeForSubscriber", proxyIndex0);
        add("getVoiceNetworkTypeForSubscriber", proxyIndex0);
        add("getLteOnCdmaMode", proxyIndex0);
        add("getLteOnCdmaModeForSubscriber", proxyIndex0);
        add("getCellNetworkScanResults", proxyIndex0);
        add("requestNetworkScan", proxyIndex0);
        add("getLine1NumberForDisplay", proxyIndex0);
        add("getLine1AlphaTagForDisplay", proxyIndex0);
        add("getMergedSubscriberIds", proxyIndex0);
        add("isVideoCallingEnabled", proxyIndex0);
        add("canChangeDtmfToneLength", proxyIndex0);
        add("isWorldPhone", proxyIndex0);
        add("getDeviceId", proxyIndex0);
        add("getDeviceIdWithFeature", proxyIndex0);
        add("getImeiForSlot", proxyIndex0);
        add("getPrimaryImei", proxyIndex0);
        add("getMeidForSlot", proxyIndex0);
        add("getDeviceSoftwareVersionForSlot", proxyIndex0);
        add("getSubIdForPhoneAccountHandle", proxyIndex0);
        add("getServiceStateForSlot", proxyIndex0);
        add("getForbiddenPlmns", proxyIndex0);
        add("getUiccCardsInfo", proxyIndex0);
        add("getUiccSlotsInfo", proxyIndex0);
        add("getRadioPowerState", proxyIndex0);
        add("getEmergencyNumberList", proxyIndex0);
        add("isMultiSimSupported", proxyIndex0);
        add("doesSwitchMultiSimConfigTriggerReboot", proxyIndex0);
        add("isModemEnabledForSlot", proxyIndex0);
        add("getEquivalentHomePlmns", proxyIndex0);
        add("checkCarrierPrivilegesForPackage", proxyIndex0);
        add("checkCarrierPrivilegesForPackageAnyPhone", proxyIndex0);
        add("getCarrierPrivilegeStatusForUid", proxyArg1);
    }
}
