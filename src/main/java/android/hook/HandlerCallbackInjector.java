/*
 * Installs ActivityHandlerCallback as the callback of the main thread's H handler and reports
 * whether it is still in place. The single instance is created lazily. inject does nothing when
 * its own callback is already current. Otherwise it disables any earlier instance, passes it to
 * InstanceSwapper, and installs a new callback that wraps whatever callback is current, so the
 * existing chain is kept.
 */
package android.hook;

import android.os.Handler;

import com.jalsatix.virtual.core.SandboxEngine;
import com.jalsatix.virtual.tool.utils.SLog;

/**
 * 注入 ActivityThread.H 的 mCallback
 */
public class HandlerCallbackInjector implements Injectable {

    private static final String TAG = "IIP_ActivityThread";
    private static final Lazy<HandlerCallbackInjector> INSTANCE = new Lazy<>(() -> new HandlerCallbackInjector());
    /**
     * The callback most recently installed by inject; isBad compares the live callback against it.
     */
    private ActivityHandlerCallback mHookCallback;

    private HandlerCallbackInjector() {
    }

    public static HandlerCallbackInjector getInstance() {
        return INSTANCE.get();
    }

    private static boolean isHookCallback(Handler.Callback callback) {
        return callback instanceof ActivityHandlerCallback;
    }

    private static Handler getHandler() {
        return ActivityThreadFields.mH.get(SandboxEngine.mainThread());
    }

    /**
     * A failed reflective read yields null. isBad then reports the hook as bad, and inject wraps
     * no callback.
     */
    private static Handler.Callback getCurrentCallback() {
        try {
            return HandlerRefs.mCallback.get(getHandler());
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void inject() {
        Handler.Callback current = getCurrentCallback();
        if (current != null && current == mHookCallback) {
            return;
        }
        // The old instance is disabled before the new one is installed, so it neither intercepts
        // nor forwards if anything still reaches it.
        if (mHookCallback != null) {
            mHookCallback.disable();
            InstanceSwapper.swapInstances(Handler.Callback.class, current,
                    callback -> isHookCallback(callback));
        }
        // Wrapping the current callback keeps the chain intact. For example, a callback another
        // component set after ours becomes the one our new instance forwards to.
        mHookCallback = new ActivityHandlerCallback(current);
        HandlerRefs.mCallback.set(getHandler(), mHookCallback);
        SLog.v(TAG, "replace ActivityThread.H success, old=" + current);
    }

    /**
     * Reports the hook as bad when H has no callback, or when a different callback has replaced
     * ours; in either case inject needs to run again.
     */
    @Override
    public boolean isBad() {
        Handler.Callback current = getCurrentCallback();
        if (current == null) {
            SLog.v(TAG, "HCallback hasn't callback");
            return true;
        } else if (current != mHookCallback) {
            SLog.v(TAG, "HCallback in other callback, other=%s", current);
            return true;
        } else {
            return false;
        }
    }
}
