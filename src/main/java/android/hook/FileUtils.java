package android.hook;

import com.jalsatix.virtual.tool.utils.SLog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/**
 * File helpers of the sandbox's folders. None throws: a failure is logged and reported by the
 * return value.
 */
public class FileUtils {
    private static final String TAG = "FileUtils";

    public static boolean exists(String path) {
        return path != null && new File(path).exists();
    }

    /** Deletes the file, or the link itself when it is a symbolic link. */
    public static boolean deleteFile(File file) {
        try {
            return Files.deleteIfExists(file.toPath());
        } catch (IOException e) {
            SLog.w(TAG, "delete %s error:%s", file, e);
            return false;
        }
    }

    /** Deletes the folder and all in it; links are deleted, not followed. */
    public static boolean deleteDir(File dir) {
        if (dir == null) {
            return false;
        }
        if (dir.isDirectory() && !Files.isSymbolicLink(dir.toPath())) {
            File[] children = dir.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteDir(child);
                }
            }
        }
        return deleteFile(dir);
    }

    public static boolean isSymlinkTo(File link, String target) {
        Path path = link.toPath();
        try {
            return Files.isSymbolicLink(path) && Files.readSymbolicLink(path).equals(Paths.get(target));
        } catch (IOException e) {
            return false;
        }
    }

    public static void createSymlink(String target, String link) throws IOException {
        Files.createSymbolicLink(Paths.get(link), Paths.get(target));
    }

    /** Lets other processes of the host read the file or enter the folder. */
    public static void makeAccessible(File file) {
        file.setReadable(true, false);
        file.setExecutable(true, false);
        file.setWritable(true, true);
    }

    public static boolean isNotEmpty(File dir) {
        String[] names = dir.list();
        return names != null && names.length > 0;
    }

    /** Copies the folder's tree into dst, replacing files that are there. */
    public static boolean copyDir(File src, File dst) {
        File[] children = src.listFiles();
        if (children == null) {
            return false;
        }
        dst.mkdirs();
        boolean ok = true;
        for (File child : children) {
            File target = new File(dst, child.getName());
            if (child.isDirectory() && !Files.isSymbolicLink(child.toPath())) {
                ok &= copyDir(child, target);
            } else {
                try {
                    Files.copy(child.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING,
                            LinkOption.NOFOLLOW_LINKS);
                } catch (IOException e) {
                    SLog.w(TAG, "copy %s error:%s", child, e);
                    ok = false;
                }
            }
        }
        return ok;
    }
}
