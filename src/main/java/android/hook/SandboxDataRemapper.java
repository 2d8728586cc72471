package android.hook;

import android.content.ContentResolver;
import android.net.Uri;

import com.jalsatix.virtual.jni.SandboxNative;

/**
 * Maps data references a guest hands to the system onto where the data really lives.
 */
public class SandboxDataRemapper {

    private SandboxDataRemapper() {
    }

    /**
     * A file Uri under a redirected guest path becomes a file Uri of the redirected path. Null
     * when the Uri is not a file Uri or its path is not redirected in this guest process.
     */
    public static Uri remapUri(int userId, Uri uri) {
        if (uri == null || !ContentResolver.SCHEME_FILE.equals(uri.getScheme()) || uri.getPath() == null) {
            return null;
        }
        String redirected = SandboxNative.a(uri.getPath());
        if (redirected == null || redirected.equals(uri.getPath())) {
            return null;
        }
        return uri.buildUpon().path(redirected).build();
    }
}
