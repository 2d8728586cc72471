package android.hook;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;

import com.jalsatix.virtual.core.SandboxEngine;
import com.jalsatix.virtual.core.api.VPackageManager;
import com.jalsatix.virtual.core.api.VStorageManager;
import com.jalsatix.virtual.core.callbacks.IProviderProxy;
import com.jalsatix.virtual.jni.SandboxNative;
import com.jalsatix.virtual.tool.utils.UriUtils;

public class MediaStoreProxy extends IProviderProxy.Stub {

    private static final String DATA_COLUMN = MediaStore.MediaColumns.DATA;

    /**
     * Taken once in the constructor from the SandboxEngine context and reused for every
     * internal-uri request.
     */
    private final ContentResolver resolver;

    public MediaStoreProxy() {
        resolver = SandboxEngine.get().getContext().getContentResolver();
    }

    // Internal media URIs are served through the host resolver; others return null.
    private Uri toProxyUri(Uri uri) {
        // This is a plain string prefix test, so any uri of that form qualifies whatever path
        // follows; a null uri would throw here.
        if (uri.toString().startsWith("content://media/internal")) {
            return UriUtils.realUriToProxyUri(uri);
        }
        return null;
    }

    @Override
    public Bundle call(IProviderProxy.MethodHandler handler, String method, String arg, Bundle bundle) throws Throwable{
        if ("scan_file".equals(method)) {
            // The argument is swapped for the result of SandboxNative.a only when that result is
            // non-null and different, so a null result keeps the caller's value.
            String proxyPath = SandboxNative.a(arg);
            if (proxyPath != null && !proxyPath.equals(arg)) {
                arg = proxyPath;
            }
        }
        return super.call(handler, method, arg, bundle);
    }

    @Override
    public String getType(IProviderProxy.MethodHandler handler, Uri uri) throws Throwable{
        Uri proxyUri = toProxyUri(uri);
        if (proxyUri != null) {
            return resolver.getType(proxyUri);
        }
        return super.getType(handler, uri);
    }

    @Override
    public Uri insert(IProviderProxy.MethodHandler handler, Uri uri, ContentValues contentValues, Bundle bundle) throws Throwable{
        // A missing data key or a null path leaves the values untouched. The redirected path is
        // written only when getRedirectedPath returns a different non-null path, and it overwrites
        // the caller's ContentValues in place.
        if(contentValues.containsKey(DATA_COLUMN)) {
            String dataPath = contentValues.getAsString(DATA_COLUMN);
            if (dataPath != null) {
                String realPath = VStorageManager.get().getRedirectedPath(dataPath);
                if (realPath != null && !dataPath.equals(realPath)) {
                    contentValues.put(DATA_COLUMN, realPath);
                }
            }
        }
        return super.insert(handler, uri, contentValues, bundle);
    }

    @Override
    public AssetFileDescriptor openAssetFile(IProviderProxy.MethodHandler handler, Uri uri, String mode) throws Throwable{
        Uri proxyUri = toProxyUri(uri);
        if (proxyUri != null) {
            // Android Q and later use openAssetFile, while earlier releases use
            // openAssetFileDescriptor; both get a null cancellation signal.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                return resolver.openAssetFile(proxyUri, mode, null);
            } else {
                return resolver.openAssetFileDescriptor(proxyUri, mode, null);
            }
        }
        return super.openAssetFile(handler, uri, mode);
    }

    @Override
    public AssetFileDescriptor openTypedAssetFile(IProviderProxy.MethodHandler handler, Uri uri, String mimeType, Bundle opts) throws Throwable{
        Uri proxyUri = toProxyUri(uri);
        if (proxyUri != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                return resolver.openTypedAssetFile(proxyUri, mimeType, opts, null);
            } else {
                return resolver.openTypedAssetFileDescriptor(proxyUri, mimeType, opts, null);
            }
        }
        return super.openTypedAssetFile(handler, uri, mimeType, opts);
    }

    @Override
    public Cursor query(IProviderProxy.MethodHandler handler, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) throws Throwable{
        Uri proxyUri = toProxyUri(uri);
        if (proxyUri != null) {
             // Internal uris skip the READ_MEDIA check below and return the host resolver's cursor
             // as is.
             return resolver.query(proxyUri, projection, selection, selectionArgs, sortOrder);
        }

        Cursor cursor = super.query(handler, uri, projection, selection, selectionArgs, sortOrder);
        if (!VPackageManager.get().handlePermission("android.permission.READ_MEDIA", "query", getPackageName(), getUserId())) {
            try {
                return cursor != null ? new MatrixCursor(cursor.getColumnNames()) : cursor;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return cursor;
    }
}
