/*
 * Storage component that adjusts shortcuts: each method receives the proposed name or icon and
 * returns the value to use.
 */
package com.jalsatix.virtual.core.callbacks;

import android.graphics.Bitmap;

import com.jalsatix.virtual.core.IStorageComponent;

/**
 * 创建快捷方式时调用
 */
public interface OnShortcutCallback extends IStorageComponent {

    String getName(String name);

    Bitmap getIcon(Bitmap icon);
}
