/*
 * Registers the ISms methods whose calls carry the caller's package, and routes each one through
 * the shared proxyIndex0 handler. All eighteen entries use that one handler.
 */
package android.hook;

/**
 * Proxies the "isms" binder service (SMS): the caller's package in its calls becomes the host's.
 */
public class SmsHook extends BinderInterfaceProxy {

    public SmsHook() {
        // The first argument is the AIDL interface name; the second is the name of the service as
        // registered with the service manager.
        super("com.android.internal.telephony.ISms", "isms");
    }

    @Override
    protected void registerHooks() {
        // Related variants such as sendTextForSubscriber and sendTextForSubscriberWithOptions are
        // distinct method names, so each one needs its own entry.
        add("getAllMessagesFromIccEfForSubscriber", proxyIndex0);
        add("updateMessageOnIccEfForSubscriber", proxyIndex0);
        add("copyMessageToIccEfForSubscriber", proxyIndex0);
        add("sendDataForSubscriber", proxyIndex0);
        add("sendTextForSubscriber", proxyIndex0);
        add("sendTextForSubscriberWithOptions", proxyIndex0);
        add("sendMultipartTextForSubscriber", proxyIndex0);
        add("sendMultipartTextForSubscriberWithOptions", proxyIndex0);
        add("getPremiumSmsPermission", proxyIndex0);
        add("getPremiumSmsPermissionForSubscriber", proxyIndex0);
        add("setPremiumSmsPermission", proxyIndex0);
        add("setPremiumSmsPermissionForSubscriber", proxyIndex0);
        add("sendStoredText", proxyIndex0);
        add("sendStoredMultipartText", proxyIndex0);
        add("createAppSpecificSmsToken", proxyIndex0);
        add("createAppSpecificSmsTokenWithPackageInfo", proxyIndex0);
        add("getSmscAddressFromIccEfForSubscriber", proxyIndex0);
        add("setSmscAddressOnIccEfForSubscriber", proxyIndex0);
    }
}
