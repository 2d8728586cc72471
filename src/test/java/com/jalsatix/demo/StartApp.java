/*
 * Boots the demo application under Robolectric and prints its class, its package and the sandbox
 * engine's startup state. It then asserts the package name, the app label, a target SDK of at most
 * 34, and that the app runs in its main process.
 */
package com.jalsatix.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalsatix.virtual.core.SandboxEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start: Robolectric boots App from the manifest; this prints what it started. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        App app = (App) RuntimeEnvironment.getApplication();
        SandboxEngine engine = SandboxEngine.get();
        System.out.println("started " + app.getClass().getName() + " as " + app.getPackageName());
        System.out.println("engine started: " + engine.isStartup() + ", process " + engine.getProcessName()
                + (engine.isMainProcess() ? " (main process)" : ""));
        assertEquals("com.jalsatix.demo", app.getPackageName());
        assertEquals("Jalsatix", app.getString(R.string.app_name));
        assertTrue(app.getApplicationInfo().targetSdkVersion <= 34);
        // The test never calls startup itself, so the engine must already be started by the time
        // the application has booted.
        assertTrue(engine.isStartup() && engine.isMainProcess());
    }
}
