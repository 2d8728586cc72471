package com.jalsatix.virtual.core;

import android.content.ComponentName;

/** Components of the host's own classes, for intents the engine sends in a guest's place. */
public class SandboxIntents {
    public static ComponentName getComponentName(Class<?> cls) {
        return new ComponentName(SandboxEngine.get().getCurrentPackage(), cls.getName());
    }
}
