package android.hook;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;

import com.jalsatix.virtual.core.callbacks.HostResourceProvider;

/**
 * The host resource lookup used when the host app supplies none: the host package's resources,
 * and no ids of its own (0), so DynamicResource looks each name up in those resources.
 */
public class DefaultHostResourceProvider implements HostResourceProvider {
    private final Context context;
    private final String hostPackageName;

    public DefaultHostResourceProvider(Context context, String hostPackageName) {
        this.context = context;
        this.hostPackageName = hostPackageName;
    }

    @Override
    public int getResourceId(int resourceType, String resourceName) {
        return 0;
    }

    @Override
    public Resources getHostResources() {
        if (hostPackageName.equals(context.getPackageName())) {
            return context.getResources();
        }
        try {
            return context.getPackageManager().getResourcesForApplication(hostPackageName);
        } catch (PackageManager.NameNotFoundException e) {
            return context.getResources();
        }
    }
}
