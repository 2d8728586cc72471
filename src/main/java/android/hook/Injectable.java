/*
 * Something that can install itself and later report whether it has become bad.
 */
package android.hook;

public interface Injectable {

    void inject() throws Throwable;

    boolean isBad();
}
