/*
 * Abstract class joining the PermissionHook binder stub with IStorageComponent, so one object
 * fills both roles.
 */
package com.jalsatix.virtual.core.callbacks;

import android.hook.PermissionHook;

import com.jalsatix.virtual.core.IStorageComponent;

public abstract class PermissionHandler extends PermissionHook.Stub implements IStorageComponent {


}
