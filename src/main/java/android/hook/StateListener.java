/*
 * Callback pair told an int state when something opens and when it closes.
 */
package android.hook;

public interface StateListener {
    void onOpen(int state);
    void onClose(int state);
}
