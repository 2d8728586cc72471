/*
 * Abstract class joining the IPackageObserver binder stub with IStorageComponent, so one object
 * fills both roles.
 */
package com.jalsatix.virtual.core.callbacks;

import android.hook.IPackageObserver;

import com.jalsatix.virtual.core.IStorageComponent;

public abstract class PackageObserver extends IPackageObserver.Stub implements IStorageComponent {


}
