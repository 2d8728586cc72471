package android.hook;

import android.content.Context;

/**
 * Proxies the "telecom" binder service (telecom): the caller's package and user id in its calls
 * become the host's.
 */
public class TelecomServiceHook extends BinderInterfaceProxy {

    public TelecomServiceHook() {
        super("com.android.internal.telecom.ITelecomService", Context.TELECOM_SERVICE);
    }

    @Override
    protected void registerHooks() {
        add("showInCallScreen", proxyIndex0);
        add("getDefaultOutgoingPhoneAccount", proxyIndex0);
        add("getUserSelectedOutgoingPhoneAccount", proxyIndex0);
        add("getCallCapablePhoneAccounts", proxyIndex0);
        add("getSelfManagedPhoneAccounts", proxyIndex0);
        add("getOwnSelfManagedPhoneAccounts", proxyIndex0);
        add("getPhoneAccountsSupportingScheme", proxyIndex0);
        add("getPhoneAccountsForPackage", proxyIndex0);
        add("getPhoneAccount", proxyIndex0);
        add("getRegisteredPhoneAccounts", proxyIndex0);
        add("getSimCallManager", proxyIndex0);
        add("getSimCallManagerForUser", defaultCallProxy);
        add("registerPhoneAccount", proxyIndex0);
        add("unregisterPhoneAccount", proxyIndex0);
        add("clearAccounts", proxyIndex0);
        add("isVoiceMailNumber", proxyIndex0);
        add("getVoiceMailNumber", proxyIndex0);
        add("getLine1Number", proxyIndex0);
        add("getDefaultDialerPackage", proxyIndex0);
        add("getDefaultDialerPackageForUser", sanitizeUserId);
        add("getSystemDialerPackage", proxyIndex0);
        add("silenceRinger", proxyIndex0);
        add("isInCall", proxyIndex0);
        add("hasManageOngoingCallsPermission", proxyIndex0);
        add("isInManagedCall", proxyIndex0);
        add("isRinging", proxyIndex0);
        add("getCallStateUsingPackage", proxyIndex0);
        add("endCall", proxyIndex0);
        add("acceptRingingCall", proxyIndex0);
        add("acceptRingingCallWithVideoState", proxyIndex0);
        add("cancelMissedCallsNotification", proxyIndex0);
        add("handlePinMmi", proxyIndex0);
        add("handlePinMmiForPhoneAccount", proxyIndex0);
        add("getAdnUriForPhoneAccount", proxyIndex0);
        add("isTtySupported", proxyIndex0);
        add("getCurrentTtyMode", proxyIndex0);
        add("addNewIncomingCall", proxyIndex0);
        add("addNewIncomingConference", proxyIndex0);
        add("startConference", proxyIndex0);
        add("placeCall", proxyIndex0);
        add("setDefaultDialer", proxyIndex0);
        add("createManageBlockedNumbersIntent", proxyIndex0);
        add("isIncomingCallPermitted", proxyIndex0);
        add("isOutgoingCallPermitted", proxyIndex0);
        add("acceptHandover", proxyIndex0);
        add("isInSelfManagedCall", proxyIndex0);
        add("addCall", proxyIndex0);
    }
}
