/*
 * Four named states, with no fields or behaviour of their own.
 */
package android.hook;

public enum HookState {
    NONE,
    REPLACED,
    ORIGIN,
    ALL
}
