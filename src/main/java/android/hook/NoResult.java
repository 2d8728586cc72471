package android.hook;

/**
 * Marks a call that produced no result, as when it threw.
 */
final class NoResult {
    static final NoResult INSTANCE = new NoResult();

    private NoResult() {
    }

    @Override
    public String toString() {
        return "<no result>";
    }
}
