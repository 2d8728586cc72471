package com.jalsatix.demo;

import android.content.Context;

import com.jalsatix.virtual.core.SandboxConfig;

/** The demo's engine policy: the plain defaults, with this app as the host. */
public class DemoConfig extends SandboxConfig {
    private final String hostPackageName;

    public DemoConfig(Context context) {
        this.hostPackageName = context.getPackageName();
    }

    @Override
    public String getHostPackageName() {
        return hostPackageName;
    }
}
