/*
 * Abstract class joining the RequestPermissionHook binder stub with IStorageComponent, so one
 * object fills both roles.
 */
package com.jalsatix.virtual.core.callbacks;

import android.hook.RequestPermissionHook;

import com.jalsatix.virtual.core.IStorageComponent;

public abstract class RequestPermissionResult extends RequestPermissionHook.Stub implements IStorageComponent {

}
