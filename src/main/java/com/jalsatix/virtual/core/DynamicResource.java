/*
 * Resolves resource ids in the host app from a numeric type code and a name, and exposes the host
 * Resources. A lazily built singleton first asks a DefaultHostResourceProvider and, if that yields
 * 0, falls back to Resources.getIdentifier with the host package; the result, zero included, is
 * cached per type and name. The provider is created with the engine's context and host package
 * name, so SandboxEngine must supply both when get() is first called.
 */
package com.jalsatix.virtual.core;

import android.hook.DefaultHostResourceProvider;
import android.hook.Lazy;
import android.content.res.Resources;

import com.jalsatix.virtual.core.callbacks.HostResourceProvider;

import java.util.HashMap;
import java.util.Map;

public class DynamicResource implements IStorageComponent, HostResourceProvider {
    /**
     * Type codes 0 to 11, each mapped to a resource type name in lookupHostResourceId; any other
     * code resolves to 0.
     */
    public static final int RESOURCE_ID_ARRAY = 10;
    public static final int RESOURCE_ID_BOOL = 4;
    public static final int RESOURCE_ID_COLOR = 8;
    public static final int RESOURCE_ID_DIMEN = 6;
    public static final int RESOURCE_ID_DRAWABLE = 2;
    public static final int RESOURCE_ID_FLOAT = 9;
    public static final int RESOURCE_ID_ID = 0;
    public static final int RESOURCE_ID_INTEGER = 3;
    public static final int RESOURCE_ID_LAYOUT = 1;
    public static final int RESOURCE_ID_STRING = 5;
    public static final int RESOURCE_ID_STYLE = 7;
    public static final int RESOURCE_ID_STYLEABLE = 11;
    private static final Lazy<DynamicResource> singletonHolder = new Lazy<>(() -> new DynamicResource());
    /**
     * Keys have the form type:name, so string code 5 with name title becomes 5:title.
     */
    private final Map<String, Integer> resourceIdCache = new HashMap<>();
    private final HostResourceProvider hostResourceProvider = new DefaultHostResourceProvider(SandboxEngine.get().getContext(), SandboxEngine.getConfig().getHostPackageName());

    private DynamicResource() {
    }

    // Resolves the resource by name directly from the host package's resources.
    private int lookupHostResourceId(int resourceType, String resourceName) {
        Resources resources = getHostResources();
        String hostPackageName = SandboxEngine.getConfig().getHostPackageName();
        String resourceTypeString = null;
        if (resourceType == RESOURCE_ID_ID) {
            resourceTypeString = "id";
        } else if (resourceType == RESOURCE_ID_LAYOUT) {
            resourceTypeString = "layout";
        } else if (resourceType == RESOURCE_ID_DRAWABLE) {
            resourceTypeString = "drawable";
        } else if (resourceType == RESOURCE_ID_INTEGER) {
            resourceTypeString = "integer";
        } else if (resourceType == RESOURCE_ID_BOOL) {
            resourceTypeString = "bool";
        } else if (resourceType == RESOURCE_ID_STRING) {
            resourceTypeString = "string";
        } else if (resourceType == RESOURCE_ID_DIMEN) {
            resourceTypeString = "dimen";
        } else if (resourceType == RESOURCE_ID_STYLE) {
            resourceTypeString = "style";
        } else if (resourceType == RESOURCE_ID_COLOR) {
            resourceTypeString = "color";
        } else if (resourceType == RESOURCE_ID_FLOAT) {
            resourceTypeString = "float";
        } else if (resourceType == RESOURCE_ID_STYLEABLE) {
            resourceTypeString = "styleable";
        } else if (resourceType == RESOURCE_ID_ARRAY) {
            resourceTypeString = "array";
        }
        // An unknown type code returns 0, the same value getIdentifier gives for a name it cannot
        // find.
        if (resourceTypeString == null) {
            return 0;
        }
        return resources.getIdentifier(resourceName, resourceTypeString, hostPackageName);
    }

    public static DynamicResource get() {
        return singletonHolder.get();
    }

    @Override
    public Resources getHostResources() {
        return this.hostResourceProvider.getHostResources();
    }

    @Override
    public int getResourceId(int resourceType, String resourceName) {
        // Example: getResourceId(1, main) checks key 1:main; on a miss the provider is asked
        // first, then the host lookup with type layout.
        String cacheKey = resourceType + ":" + resourceName;
        Integer cachedResourceId = this.resourceIdCache.get(cacheKey);
        if (cachedResourceId == null) {
            int resourceId = this.hostResourceProvider.getResourceId(resourceType, resourceName);
            if (resourceId == 0) {
                resourceId = lookupHostResourceId(resourceType, resourceName);
            }
            // Zero results are stored as well, so a missing name is resolved once and every later
            // call for that key returns the cached 0 without asking the provider again.
            this.resourceIdCache.put(cacheKey, resourceId);
            return resourceId;
        }
        return cachedResourceId;
    }
}
