package com.jalsatix.virtual.tool.utils;

import android.hook.SandboxDataRemapper;
import android.net.Uri;

import com.jalsatix.virtual.tool.compat.UserHandleCompat;

/**
 * Uris that cross between a guest and the host: a guest's file Uri under a redirected path is
 * handed to the host as the redirected one, and turned back for the guest.
 */
public class UriUtils {

    /** The Uri to hand the host for a Uri of this process's guest, or null when the guest's Uri serves as it is. */
    public static Uri realUriToProxyUri(Uri uri) {
        return SandboxDataRemapper.remapUri(UserHandleCompat.myUserId(), uri);
    }

    /** The Uri to hand the host for a guest's Uri, or null when the guest's Uri serves as it is. */
    public static Uri processOutsideUri(int userId, Uri uri) {
        return SandboxDataRemapper.remapUri(userId, uri);
    }

    /** The guest's form of a Uri the host was handed, or null when it was handed unchanged. */
    public static UriInfo unwrappedUri(Uri uri) {
        Uri original = SandboxDataRemapper.unmapUri(uri);
        return original == null ? null : new UriInfo(original);
    }

    public static class UriInfo {
        private final Uri uri;

        UriInfo(Uri uri) {
            this.uri = uri;
        }

        public Uri getUri() {
            return uri;
        }
    }
}
