/*
 * Stand-in for the engine's native layer (no native library ships with this project).
 *
 * What Java can do is done here: the path redirect table that the callers consult, and the
 * permission changes of chmod through java.io.File. What only native code can do has no Java form:
 * hooking the file system calls of other code, so that a guest's own file access follows the
 * redirect table. That hook never runs, and isIOWorking() says so.
 */
package com.jalsatix.virtual.jni;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SandboxNative {
    /** Original path to redirected path; a directory entry also covers everything under it. */
    private static final Map<String, String> redirects = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> redirectIsDir = new ConcurrentHashMap<>();

    /** Whether the native file system hook is in place: never, in plain Java. */
    public static boolean isIOWorking() {
        return false;
    }

    /** chmod to read-only: readable by everyone, writable by no one. */
    public static void a(String path, boolean recursive) {
        chmod(new File(path), true, false, recursive);
    }

    /** chmod to public: readable, writable and (for directories and executables) searchable by everyone. */
    public static void b(String path, boolean recursive) {
        chmod(new File(path), true, true, recursive);
    }

    /** chmod to forbidden: neither readable nor writable. */
    public static void c(String path, boolean recursive) {
        chmod(new File(path), false, false, recursive);
    }

    private static void chmod(File file, boolean read, boolean write, boolean recursive) {
        if (recursive && file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    chmod(child, read, write, true);
                }
            }
        }
        // A directory keeps its search bit with read access, so its entries stay reachable.
        file.setReadable(read, false);
        file.setWritable(write, false);
        if (file.isDirectory()) {
            file.setExecutable(read, false);
        }
    }

    /** Adds a redirect: origPath (a directory and all below it when isDir) is served from newPath. */
    public static void a(String origPath, String newPath, boolean isDir) {
        String from = trim(origPath);
        redirects.put(from, trim(newPath));
        redirectIsDir.put(from, isDir);
    }

    /** The redirected form of path, or path itself when no redirect covers it. */
    public static String a(String path) {
        return map(path, redirects, true);
    }

    /** The original form of a redirected path, or path itself when it is not a redirect target. */
    public static String b(String path) {
        Map<String, String> reverse = new java.util.HashMap<>();
        for (Map.Entry<String, String> e : redirects.entrySet()) {
            reverse.put(e.getValue(), e.getKey());
        }
        return map(path, reverse, false);
    }

    /** The longest matching entry wins; a file entry matches only its exact path. */
    private static String map(String path, Map<String, String> table, boolean forward) {
        if (path == null) {
            return null;
        }
        String best = null;
        for (String from : table.keySet()) {
            String orig = forward ? from : table.get(from);
            boolean dir = Boolean.TRUE.equals(redirectIsDir.get(orig));
            if (path.equals(from) || (dir && path.startsWith(from + "/"))) {
                if (best == null || from.length() > best.length()) {
                    best = from;
                }
            }
        }
        return best == null ? path : table.get(best) + path.substring(best.length());
    }

    private static String trim(String path) {
        return path.length() > 1 && path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
    }
}
