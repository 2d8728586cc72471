/*
 * Proxies the people service binder and sends every registered conversation and status call
 * through the shared sanitizePackageThenUserId handler.
 */
package android.hook;

public class PeopleHook extends BinderInterfaceProxy {
    private static final String PEOPLE_SERVICE = "people";

    public PeopleHook() {
        super("android.app.people.IPeopleManager", PEOPLE_SERVICE);
    }

    /**
     * Every conversation method uses sanitizePackageThenUserId. New people-service methods should be
     * added here with the same handler.
     */
    @Override
    protected void registerHooks() {
        // All nine calls are registered on every release; there is no version gate here.
        add("isConversation", sanitizePackageThenUserId);
        add("addOrUpdateStatus", sanitizePackageThenUserId);
        add("clearStatus", sanitizePackageThenUserId);
        add("clearStatuses", sanitizePackageThenUserId);
        add("getStatuses", sanitizePackageThenUserId);
        add("getLastInteraction", sanitizePackageThenUserId);
        add("removeRecentConversation", sanitizePackageThenUserId);
        add("registerConversationListener", sanitizePackageThenUserId);
        add("getConversation", sanitizePackageThenUserId);
    }
}
