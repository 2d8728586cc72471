/*
 * Receives stub activity lifecycle events and stub provider call() requests, and the Bundle it
 * returns goes back to the caller.
 */
package com.jalsatix.virtual.proxy;

import android.app.Activity;
import android.os.Bundle;

public interface IBridgeProvider {
    void onActivityOnCreate(Activity activity, Bundle savedInstanceState);

    void onActivityOnDestroy(Activity activity);

    void onActivityOnNewInstance(Activity activity);

    Bundle onProviderCall(String method, String arg, Bundle extras);
}
