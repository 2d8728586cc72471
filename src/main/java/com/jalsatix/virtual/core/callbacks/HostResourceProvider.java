/*
 * Lets callers look up a host resource id by type and name, and get the host Resources object.
 */
package com.jalsatix.virtual.core.callbacks;

import android.content.res.Resources;

/**
 * 获取宿主的资源ID
 */
public interface HostResourceProvider {
    int getResourceId(int resourceType, String resourceName);

    Resources getHostResources();
}
