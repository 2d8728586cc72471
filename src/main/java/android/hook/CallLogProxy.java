/*
 * Passes call-log queries to the base handler. When handlePermission rejects READ_CALL_LOG for the
 * calling package and user, it swaps the result for an empty cursor with the same columns.
 */
package android.hook;

import android.Manifest;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.jalsatix.virtual.core.api.VPackageManager;
import com.jalsatix.virtual.core.callbacks.IProviderProxy;

public class CallLogProxy extends IProviderProxy.Stub {

    @Override
    public Cursor query(IProviderProxy.MethodHandler handler, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) throws Throwable{
        // The real query runs first so that its column names can shape the empty substitute.
        Cursor cursor = super.query(handler, uri, projection, selection, selectionArgs, sortOrder);
        if (!VPackageManager.get().handlePermission(Manifest.permission.READ_CALL_LOG, "query", getPackageName(), getUserId())) {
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
