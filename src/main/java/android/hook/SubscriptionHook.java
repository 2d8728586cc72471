package android.hook;

/**
 * Proxies the "isub" binder service (subscription): the caller's package and user id in its calls
 * become the host's.
 */
public class SubscriptionHook extends BinderInterfaceProxy {

    public SubscriptionHook() {
        super("com.android.internal.telephony.ISub", "isub");
    }

    @Override
    protected void registerHooks() {
        add("getAllSubInfoList", proxyIndex0);
        add("getActiveSubscriptionInfo", proxyIndex0);
        add("getActiveSubscriptionInfoForIccId", proxyIndex0);
        add("getActiveSubscriptionInfoForSimSlotIndex", proxyIndex0);
        add("getActiveSubscriptionInfoList", proxyIndex0);
        add("getActiveSubInfoCount", proxyIndex0);
        add("getAvailableSubscriptionInfoList", proxyIndex0);
        add("getAccessibleSubscriptionInfoList", proxyIndex0);
        add("setOpportunistic", proxyIndex0);
        add("createSubscriptionGroup", proxyIndex0);
        add("getOpportunisticSubscriptions", proxyIndex0);
        add("removeSubscriptionsFromGroup", proxyIndex0);
        add("addSubscriptionsIntoGroup", proxyIndex0);
        add("getSubscriptionsInGroup", proxyIndex0);
        add("getDefaultSubIdAsUser", sanitizeUserId);
        add("getDefaultVoiceSubIdAsUser", sanitizeUserId);
        add("getDefaultSmsSubIdAsUser", sanitizeUserId);
        add("getSubscriptionProperty", proxyIndex0);
        add("isActiveSubId", proxyIndex0);
        add("getPhoneNumber", proxyIndex0);
        add("getPhoneNumberFromFirstAvailableSource", proxyIndex0);
        add("setPhoneNumber", proxyIndex0);
        add("setUsageSetting", proxyIndex0);
    }
}
