package android.hook;

import android.app.Activity;
import android.os.Bundle;
import android.os.Process;

import com.jalsatix.virtual.core.Constants;
import com.jalsatix.virtual.proxy.IBridgeProvider;

/**
 * What the stub components of a slot process hand to the engine (SandboxEngine sets it at start).
 * The server starts a slot's process by calling its stub provider with Constants.CALL_METHOD_INIT
 * and gets the process's AppThread and pid back. A stub activity that runs as itself (no guest
 * activity was put in its place) has nothing to show and closes.
 */
public class BridgeProvider implements IBridgeProvider {

    @Override
    public void onActivityOnCreate(Activity activity, Bundle savedInstanceState) {
        activity.finish();
    }

    @Override
    public void onActivityOnDestroy(Activity activity) {
    }

    @Override
    public void onActivityOnNewInstance(Activity activity) {
    }

    @Override
    public Bundle onProviderCall(String method, String arg, Bundle extras) {
        if (!Constants.CALL_METHOD_INIT.equals(method)) {
            return null;
        }
        Bundle result = new Bundle();
        result.putBinder(Constants.EXTRA_BINDER, ClientThread.get());
        result.putInt(Constants.PID_DATA, Process.myPid());
        return result;
    }
}
