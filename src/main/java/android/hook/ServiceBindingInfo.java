package android.hook;

/** What one connection is bound to: the service, its binding for the intent, and the process. */
public class ServiceBindingInfo {
    public final ServiceRecord service;
    public final IntentBindRecord intent;
    public final ProcessRecord process;

    public ServiceBindingInfo(ServiceRecord service, IntentBindRecord intent, ProcessRecord process) {
        this.service = service;
        this.intent = intent;
        this.process = process;
    }
}
