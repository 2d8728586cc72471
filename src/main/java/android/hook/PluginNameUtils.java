package android.hook;

import com.jalsatix.virtual.core.SandboxEngine;

/**
 * Names that belong to the engine's plugin: the package this engine runs as when the host build is
 * a plugin app.
 */
public class PluginNameUtils {
    public static boolean isPluginName(String name) {
        return name != null && SandboxEngine.getConfig().isPluginApp()
                && name.equals(SandboxEngine.get().getCurrentPackage());
    }
}
