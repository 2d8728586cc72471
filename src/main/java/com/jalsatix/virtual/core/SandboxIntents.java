package com.jalsatix.virtual.core;

import android.content.ComponentName;

/**
 * Intents and components of the host's own parts that the sandbox hands to the system.
 */
public class SandboxIntents {

    /** The host component of this class (a service or receiver the host declares). */
    public static ComponentName getComponentName(Class<?> cls) {
        return new ComponentName(SandboxEngine.getConfig().getHostPackageName(), cls.getName());
    }
}
