/*
 * Storage component that receives a ProcessInitData describing a process as it initializes.
 */
package com.jalsatix.virtual.core.callbacks;

import com.jalsatix.virtual.core.IStorageComponent;
import com.jalsatix.virtual.core.ProcessInitData;

public interface OnProcessInitializer2 extends IStorageComponent {

    void onInitProcess(ProcessInitData processInitData);
}
