package android.hook;

import android.app.Instrumentation;

/** An Instrumentation that wraps another: getBase is the one it wraps. */
public interface InstrumentationWrapper {
    Instrumentation getBase();
}
