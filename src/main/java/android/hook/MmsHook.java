/*
 * Registers twelve IMms method names of the imms service, each with the same handler, proxyIndex0;
 * the class adds no handler for any IMms method not named here.
 */
package android.hook;

/**
 * Proxies the "imms" binder service (MMS): the caller's package in its calls becomes the host's.
 */
public class MmsHook extends BinderInterfaceProxy {

    public MmsHook() {
        // The first argument names the IMms interface class and the second the service name.
        super("com.android.internal.telephony.IMms", "imms");
    }

    @Override
    protected void registerHooks() {
        // All entries share proxyIndex0, so changing that one handler changes every call listed
        // here.
        add("sendMessage", proxyIndex0);
        add("downloadMessage", proxyIndex0);
        add("importTextMessage", proxyIndex0);
        add("importMultimediaMessage", proxyIndex0);
        add("deleteStoredMessage", proxyIndex0);
        add("deleteStoredConversation", proxyIndex0);
        add("updateStoredMessageStatus", proxyIndex0);
        add("archiveStoredConversation", proxyIndex0);
        add("addTextMessageDraft", proxyIndex0);
        add("addMultimediaMessageDraft", proxyIndex0);
        add("sendStoredMessage", proxyIndex0);
        add("setAutoPersisting", proxyIndex0);
    }
}
