/*
 * Adds nothing to IProviderProxy.Stub, so every call keeps the inherited behavior.
 */
package android.hook;

import com.jalsatix.virtual.core.callbacks.IProviderProxy;

public class SimpleProviderProxy extends IProviderProxy.Stub {

}
