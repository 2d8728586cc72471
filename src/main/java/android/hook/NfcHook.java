package android.hook;

import android.content.Context;

/**
 * Proxies the "nfc" binder service (NFC): the caller's package and user id in its calls become the
 * host's.
 */
public class NfcHook extends BinderInterfaceProxy {

    public NfcHook() {
        super("android.nfc.INfcAdapter", Context.NFC_SERVICE, true);
    }

    @Override
    protected void registerHooks() {
        add("getNfcAdapterExtrasInterface", proxyIndex0);
        add("getNfcDtaInterface", proxyIndex0);
        add("disable", proxyIndex0);
        add("enable", proxyIndex0);
        add("getTagIntentAppPreferenceForUser", sanitizeUserId);
        add("setTagIntentAppPreferenceForUser", defaultCallProxy);
        add("setObserveMode", proxyIndex0);
    }
}
