package com.jalsatix.virtual.core.api;

import android.hook.Lazy;
import android.hook.LibraryPaths;

import com.jalsatix.virtual.models.UserInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The sandbox's users: each one has its folder in the sandbox (LibraryPaths.getUserDir), and user
 * 0 always exists.
 */
public class VUserManager {
    private static final Lazy<VUserManager> sInstance = new Lazy<>(VUserManager::new);

    public static VUserManager get() {
        return sInstance.get();
    }

    /** User 0 first, then the others in no set order. */
    public List<UserInfo> getUsers() {
        List<UserInfo> users = new ArrayList<>();
        users.add(new UserInfo(0));
        File[] dirs = LibraryPaths.getUserDir(0).getParentFile().listFiles();
        if (dirs != null) {
            for (File dir : dirs) {
                if (dir.isDirectory() && dir.getName().matches("[1-9][0-9]*")) {
                    users.add(new UserInfo(Integer.parseInt(dir.getName())));
                }
            }
        }
        return users;
    }
}
