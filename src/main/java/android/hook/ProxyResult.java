package android.hook;

/**
 * A hook's answer: a result code saying who answers, and the value when the sandbox does.
 */
public class ProxyResult<T> {
    private final int code;
    private final T value;

    public ProxyResult(int code) {
        this(code, null);
    }

    public ProxyResult(int code, T value) {
        this.code = code;
        this.value = value;
    }

    public int getCode() {
        return code;
    }

    public T getValue() {
        return value;
    }
}
