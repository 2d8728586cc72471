package com.jalsatix.demo.virtual;

import com.jalsatix.virtual.core.api.VActivityManager;

/** The demo's way to the sandbox engine's clients. */
public class SandboxCompat {
    public static VActivityManager getAM() {
        return VActivityManager.get();
    }
}
