/*
 * Storage component that takes the current ActivityManager.TaskDescription and returns the one to
 * use in its place.
 */
package com.jalsatix.virtual.core.callbacks;

import android.app.ActivityManager;

import com.jalsatix.virtual.core.IStorageComponent;

/**
 * 获取任务描述时回调
 */
public interface TaskDescriptionCallback extends IStorageComponent {

    ActivityManager.TaskDescription getTaskDescription(ActivityManager.TaskDescription taskDescription);
}
