package android.hook;

public class PeopleHook extends BinderInterfaceProxy {
    private static final String PEOPLE_SERVICE = "people";

    public PeopleHook() {
        super("android.app.people.IPeopleManager", PEOPLE_SERVICE);
    }

    /**
     * Every conversation method uses sanitizeArgsResult. New people-service methods should be
     * added here with the same handler.
     */
    @Override
    protected void registerHooks() {
        add("isConversation", sanitizeArgsResult);
        add("addOrUpdateStatus", sanitizeArgsResult);
        add("clearStatus", sanitizeArgsResult);
        add("clearStatuses", sanitizeArgsResult);
        add("getStatuses", sanitizeArgsResult);
        add("getLastInteraction", sanitizeArgsResult);
        add("removeRecentConversation", sanitizeArgsResult);
        add("registerConversationListener", sanitizeArgsResult);
        add("getConversation", sanitizeArgsResult);
    }
}
