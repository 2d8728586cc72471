/*
 * Gets ContentProviderClient instances and calls providers through them, either through the normal
 * content resolver with retries or by resolving the provider inside the sandbox for a given user.
 * callProvider ties the steps together: it acquires a client with retries, runs one call, turns
 * every failure into IllegalAccessException and releases the client in all cases. From Android S,
 * attributeClient replaces the client's attribution source so the calls are attributed to the
 * provider's package, uid and pid.
 */
package android.hook;

import android.content.AttributionSource;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;
import android.os.SystemClock;

import com.jalsatix.virtual.core.SandboxEngine;
import com.jalsatix.virtual.core.api.VActivityManager;
import com.jalsatix.virtual.core.api.VPackageManager;
import com.jalsatix.virtual.tool.compat.BuildCompat;
import com.jalsatix.virtual.tool.compat.UserHandleCompat;

public class ProviderClients {

    /**
     * A SecurityException becomes null, so callers treat it like a provider that is not yet
     * available.
     */
    private static ContentProviderClient acquireClient(Context context, Uri uri) {
        try {
            ContentResolver contentResolver = context.getContentResolver();
            return contentResolver.acquireUnstableContentProviderClient(uri);
        } catch (SecurityException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static ContentProviderClient acquireClientWithRetries(Context context, Uri uri, int retries) {
        return acquireClientWithRetries(context, uri, retries, 100L);
    }

    /**
     * Makes one attempt and then up to retries more, sleeping before each. Example: retries 3 with
     * sleep 100 means at most 4 attempts and 300 ms asleep; retries 0 means a single attempt.
     */
    public static ContentProviderClient acquireClientWithRetries(Context context, Uri uri, int retries, long sleep) {
        ContentProviderClient client = acquireClient(context, uri);
        for (int i = 0; i < retries; i++) {
            if (client != null) {
                break;
            }
            SystemClock.sleep(sleep);
            client = acquireClient(context, uri);
        }
        return client;
    }

    /**
     * Resolves the provider inside the sandbox for the given user and wraps its binder in a
     * client. Returns null when resolution or acquisition fails. Attribution is applied only when
     * the provider resolved.
     */
    public static ContentProviderClient acquireProviderClient(String authority, int userId) {
        Context ctx = SandboxEngine.get().getContext();
        ProviderInfo info = VPackageManager.get().resolveContentProvider(authority, 0, userId);
        ContentProviderClient contentProviderClient = null;
        if (info != null) {
            try {
                IInterface provider = VActivityManager.get().acquireProviderClient(userId, info);
                if (provider != null) {
                    // From Android Q the client constructor also takes the authority, so the right
                    // constructor handle is chosen by version.
                    if (BuildCompat.isQ()) {
                        contentProviderClient = ContentProviderClientMirror.ctorQ.newInstance(ctx.getContentResolver(), provider, authority, true);
                    } else {
                        contentProviderClient = ContentProviderClientMirror.ctor.newInstance(ctx.getContentResolver(), provider, true);
                    }
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        if (info != null) {
            // The uid is rebuilt from the user id and the app id, so it names the same app
            // under the requested user.
            int uid = UserHandleCompat.getUid(userId, UserHandleCompat.getAppId(info.applicationInfo.uid));
            // The pid stays -1 below Android U; only there is it looked up from the provider's
            // process name.
            int pid = -1;
            if (BuildCompat.isU()) {
                String targetProcess = ComponentUtils.getProcessName(info);
                pid = VActivityManager.get().getPidByProcessName(targetProcess, info.applicationInfo.uid);
            }
            // contentProviderClient may still be null here if acquisition failed; attributeClient
            // ignores a null client.
            attributeClient(contentProviderClient, info.packageName, uid, pid);
        }
        return contentProviderClient;
    }

    public static Bundle callProvider(Context context, Uri uri, String method, String arg, Bundle extras, int retries) throws IllegalAccessException {
        return callProvider(context, uri, method, arg, extras, retries, 500L);
    }

    /**
     * The finally block releases the client on every path, including a successful call.
     */
    public static Bundle callProvider(Context context, Uri uri, String method, String arg, Bundle extras, int retries, long sleep) throws IllegalAccessException {
        ContentProviderClient client = acquireClientWithRetries(context, uri, retries, sleep);
        try {
            if (client != null) {
                return client.call(method, arg, extras);
            }
            // A client that could not be acquired is reported with the uri as the message.
            throw new IllegalAccessException(uri.toString());
        } catch (RemoteException e) {
            throw new IllegalAccessException(e.getMessage());
        } finally {
            releaseClient(client);
        }
    }

    private static void releaseClient(ContentProviderClient client) {
        if (client != null) {
            try {
                // From Android N the client is closed; older releases use release. Any exception
                // while releasing is swallowed, so cleanup never hides the call's own result or
                // error.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    client.close();
                } else {
                    client.release();
                }
            } catch (Exception e) {
            }
        }
    }

    public static void attributeClient(ContentProviderClient client, String packageName, int uid, int pid) {
        // Does nothing below Android S or for a null client. The current attribution source is
        // read and passed in, and a new one built for the given package, uid and pid is written
        // back in its place.
        if (client != null && BuildCompat.isS()) {
            AttributionSource originalAttributionSource = AidlUtils.getFieldSafely(ContentProviderClientMirror.mAttributionSource, client, null);
            AttributionSource attributionSource = SandboxAttributionSources.obtainAttributionSource(originalAttributionSource, packageName, uid, pid, false);
            AidlUtils.trySetField(ContentProviderClientMirror.mAttributionSource, client, attributionSource);
        }
    }
}
