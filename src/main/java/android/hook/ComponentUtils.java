package android.hook;

import android.content.ComponentName;
import android.content.pm.ComponentInfo;

/** Names of a guest component as the sandbox resolved it. */
public class ComponentUtils {

    /** The process the component runs in: its own, or its package's by default. */
    public static String getProcessName(ComponentInfo info) {
        return info.processName != null ? info.processName : info.packageName;
    }

    public static ComponentName toComponentName(ComponentInfo info) {
        return new ComponentName(info.packageName, info.name);
    }
}
