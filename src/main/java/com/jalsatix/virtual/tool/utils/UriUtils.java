package com.jalsatix.virtual.tool.utils;

import android.hook.SandboxDataRemapper;
import android.net.Uri;

import com.jalsatix.virtual.tool.compat.UserHandleCompat;

/**
 * Uris that cross between a guest and the host: a guest's file Uri under a redirected path is
 * handed to the host as the redirected one.
 */
public class UriUtils {

    /** The Uri to hand the host for a Uri of this process's guest, or null when the guest's Uri serves as it is. */
    public static Uri realUriToProxyUri(Uri uri) {
        return SandboxDataRemapper.remapUri(UserHandleCompat.myUserId(), uri);
    }
}
