package android.hook;

public class PeopleHook extends BinderInterfaceProxy {
    private static final String PEOPLE_SERVICE = "people";

    public PeopleHook() {
        super("android.app.people.IPeopleManager", PEOPLE_SERVICE);
    }

    /**
     * Every conversation method uses sanitizeArgsString. New people-service methods should be
     * added here with the same handler.
     */
    @Override
    protected void registerHooks() {
        add("isConversation", sanitizeArgsString);
        add("addOrUpdateStatus", sanitizeArgsString);
        add("clearStatus", sanitizeArgsString);
        add("clearStatuses", sanitizeArgsString);
        add("getStatuses", sanitizeArgsString);
        add("getLastInteraction", sanitizeArgsString);
        add("removeRecentConversation", sanitizeArgsString);
        add("registerConversationListener", sanitizeArgsString);
        add("getConversation", sanitizeArgsString);
    }
}
