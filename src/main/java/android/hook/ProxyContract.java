/*
 * An injectable that holds a base, its proxy and setup steps.
 */
package android.hook;

import android.content.Context;

public interface ProxyContract<T> extends Injectable {

    void attach(Context context) throws Throwable;

    T getBase();

    T getProxy();

    void initMethods();
}
