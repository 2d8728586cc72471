package android.hook;

/**
 * Forwards provider request changes to the wrapped listener object.
 */
public class ProviderRequestHook extends BaseHook {

    public ProviderRequestHook(Object obj) {
        super(obj);
    }

    /**
     * The request object is forwarded as given, and nothing happens when the reference is null.
     */
    public void onProviderRequestChanged(String provider, Object request) {
        if (ProviderRequestListenerRef.onProviderRequestChanged != null) {
            ProviderRequestListenerRef.onProviderRequestChanged.call(target, provider, request);
        }
    }
}
