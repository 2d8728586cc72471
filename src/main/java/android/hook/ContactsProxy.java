/*
 * Guards contacts provider operations with a permission check on the calling package and user:
 * writes need WRITE_CONTACTS and queries need READ_CONTACTS. A rejected write is skipped and
 * returns a neutral value. A rejected query still runs but yields an empty cursor with the real
 * columns.
 */
package android.hook;

import android.Manifest;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;

import com.jalsatix.virtual.core.api.VPackageManager;
import com.jalsatix.virtual.core.callbacks.IProviderProxy;

public class ContactsProxy extends IProviderProxy.Stub {

    @Override
    public int bulkInsert(IProviderProxy.MethodHandler handler, Uri uri, ContentValues[] values) throws Throwable{
        if (!VPackageManager.get().handlePermission(Manifest.permission.WRITE_CONTACTS, "bulkInsert", getPackageName(), getUserId())) {
            // Reports zero rows inserted without calling the base handler.
            return 0;
        }
        return super.bulkInsert(handler, uri, values);
    }

    @Override
    public Uri insert(IProviderProxy.MethodHandler handler, Uri uri, ContentValues contentValues, Bundle bundle) throws Throwable{
        if (!VPackageManager.get().handlePermission(Manifest.permission.WRITE_CONTACTS, "insert", getPackageName(), getUserId())) {
            // Returns the caller's own uri instead of a new row uri, so nothing is written.
            return uri;
        }
        return super.insert(handler, uri, contentValues, bundle);
    }

    @Override
    public Cursor query(IProviderProxy.MethodHandler handler, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) throws Throwable{
        Cursor cursor = super.query(handler, uri, projection, selection, selectionArgs, sortOrder);
        if (!VPackageManager.get().handlePermission(Manifest.permission.READ_CONTACTS, "query", getPackageName(), getUserId())) {
            try {
                // The finally block closes the real cursor after its column names are copied; a
                // null result stays null.
                return cursor != null ? new MatrixCursor(cursor.getColumnNames()) : cursor;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return cursor;
    }

    @Override
    public int update(IProviderProxy.MethodHandler handler, Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) throws Throwable{
        if (!VPackageManager.get().handlePermission(Manifest.permission.WRITE_CONTACTS, "update", getPackageName(), getUserId())) {
            // Reports zero rows updated, and the base update is never reached.
            return 0;
        }
        return super.update(handler, uri, contentValues, selection, selectionArgs);
    }
}
