/*
 * Hands the sandbox service manager's binder to other processes through a content provider's call
 * channel.
 */
package android.hook;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.jalsatix.virtual.core.Constants;

/**
 * The server provider, authority "<host>.virtual.service_mgr" in process :x. Its only work is
 * call(Constants.CALL_METHOD), which answers with the service manager's binder under
 * Constants.EXTRA_BINDER; it holds no data.
 */
public class SandboxServerProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        // Returning true reports a successful start; there is no storage to open.
        return true;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (Constants.CALL_METHOD.equals(method)) {
            Bundle result = new Bundle();
            // Every call returns the same singleton binder, which is created on the first request
            // if it does not exist yet.
            result.putBinder(Constants.EXTRA_BINDER, SandboxServiceManager.get());
            return result;
        }
        // Any other method name gets null, so a caller can tell an unknown method apart from the
        // binder reply.
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The data operations do nothing: query, getType and insert return null, while delete and
        // update report zero rows.
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
