/*
 * Registers the same proxyIndex0 handler for each IPhoneSubInfo method named here. The names cover
 * device ids, subscriber ids, SIM serials, line and voicemail numbers, carrier keys for IMSI
 * encryption and IMS identities.
 */
package android.hook;

/**
 * Proxies the "iphonesubinfo" binder service (phone subscriber info): the caller's package in its
 * calls becomes the host's.
 */
public class PhoneSubInfoHook extends BinderInterfaceProxy {

    public PhoneSubInfoHook() {
        // The interface is bound by its full name and the service by the name it is registered
        // under.
        super("com.android.internal.telephony.IPhoneSubInfo", "iphonesubinfo");
    }

    @Override
    protected void registerHooks() {
        add("getDeviceId", proxyIndex0);
        // Variants with a WithFeature, ForSubscriber, ForPhone or UsingSubId suffix are separate
        // binder methods, so each needs its own entry.
        add("getDeviceIdWithFeature", proxyIndex0);
        add("getNaiForSubscriber", proxyIndex0);
        add("getDeviceIdForPhone", proxyIndex0);
        add("getImeiForSubscriber", proxyIndex0);
        add("getDeviceSvn", proxyIndex0);
        add("getDeviceSvnUsingSubId", proxyIndex0);
        add("getSubscriberId", proxyIndex0);
        add("getSubscriberIdWithFeature", proxyIndex0);
        add("getSubscriberIdForSubscriber", proxyIndex0);
        add("getGroupIdLevel1ForSubscriber", proxyIndex0);
        add("getIccSerialNumber", proxyIndex0);
        add("getIccSerialNumberWithFeature", proxyIndex0);
        add("getIccSerialNumberForSubscriber", proxyIndex0);
        add("getLine1Number", proxyIndex0);
        add("getLine1NumberForSubscriber", proxyIndex0);
        add("getLine1AlphaTag", proxyIndex0);
        add("getLine1AlphaTagForSubscriber", proxyIndex0);
        add("getMsisdn", proxyIndex0);
        add("getMsisdnForSubscriber", proxyIndex0);
        add("getVoiceMailNumber", proxyIndex0);
        add("getVoiceMailNumberForSubscriber", proxyIndex0);
        add("getCarrierInfoForImsiEncryption", proxyIndex0);
        // Setters and resets are included, not only getters, because they carry the caller package
        // too.
        add("setCarrierInfoForImsiEncryption", proxyIndex0);
        add("resetCarrierKeysForImsiEncryption", proxyIndex0);
        add("getVoiceMailAlphaTag", proxyIndex0);
        add("getVoiceMailAlphaTagForSubscriber", proxyIndex0);
        add("getImsPrivateUserIdentity", proxyIndex0);
        add("getImsPublicUserIdentities", proxyIndex0);
        // Last entry; a method left off this list is not handled by proxyIndex0.
        add("getIccSimChallengeResponse", proxyIndex0);
    }
}
