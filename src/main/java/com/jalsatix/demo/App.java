package com.jalsatix.demo;

import android.app.Application;

/** The host app: the start of the demo and of the sandbox engine. */
public class App extends Application {
}
