package com.jalsatix.virtual.core;

import java.io.File;

/**
 * Marker of the engine's public types. It also carries the storage calls that VStorageManager
 * serves; the other implementers only mark, so those calls default to being unsupported.
 */
public interface IStorageComponent {
    default void chmod(String path, int mode, boolean recursive) {
        throw new UnsupportedOperationException();
    }

    default void copyAllUserData(String parentPackageName) {
        throw new UnsupportedOperationException();
    }

    default void copyDataAsUser(int userId, String parentPackageName) {
        throw new UnsupportedOperationException();
    }

    default File getFileRoot() {
        throw new UnsupportedOperationException();
    }

    default String getOriginalPath(String path) {
        throw new UnsupportedOperationException();
    }

    default String getRedirectedPath(String origPath) {
        throw new UnsupportedOperationException();
    }

    default File getSystemBinDir() {
        throw new UnsupportedOperationException();
    }

    default boolean isNeedCopyData(String packageName) {
        throw new UnsupportedOperationException();
    }

    default void redirect(String origPath, String newPath, boolean isDir) {
        throw new UnsupportedOperationException();
    }
}
