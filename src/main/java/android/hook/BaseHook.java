package android.hook;

/**
 * Base of the senders that call into a guest's location callback object. The object is held as
 * Object because its interface differs between API levels; the subclasses reach its methods
 * through mirrors.
 */
public class BaseHook {
    protected final Object target;

    public BaseHook(Object target) {
        this.target = target;
    }
}
