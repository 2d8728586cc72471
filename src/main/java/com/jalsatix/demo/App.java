package com.jalsatix.demo;

import android.app.Application;
import android.content.Context;

import com.jalsatix.virtual.core.SandboxEngine;

/** The host app: the start of the demo and of the sandbox engine. */
public class App extends Application {
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        SandboxEngine.get().startup(this, new DemoConfig(this));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        SandboxEngine.get().initProcess();
    }
}
