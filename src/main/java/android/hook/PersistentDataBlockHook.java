package android.hook;

import android.content.Context;

/**
 * Proxies the "persistent_data_block" binder service (persistent data block). Its calls carry no
 * caller package, uid or user, so they all go on as they are.
 */
public class PersistentDataBlockHook extends BinderInterfaceProxy {

    public PersistentDataBlockHook() {
        super("android.service.persistentdata.IPersistentDataBlockService", Context.PERSISTENT_DATA_BLOCK_SERVICE, true);
    }

    @Override
    protected void registerHooks() {
    }
}
