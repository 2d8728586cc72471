/*
 * Deprecated storage component with one callback for each process kind: main, other, server and
 * app.
 */
package com.jalsatix.virtual.core.callbacks;

import com.jalsatix.virtual.core.IStorageComponent;

/**
 * 进程初始化时回调
 */
@Deprecated
public interface OnProcessInitializer extends IStorageComponent {

    void onMainProcess();// 主进程

    void onOtherProcess();// 其他进程

    void onServerProcess();// 服务进程

    void onAppProcess();// App进程
}
