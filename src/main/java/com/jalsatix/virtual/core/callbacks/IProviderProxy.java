/*
 * Intercepts content provider calls through a chain of IProviderProxy objects: each operation gets
 * a MethodHandler holding the reflected Method, its receiver and its raw argument array, plus the
 * arguments as typed parameters. Stub ends the chain by running the captured invocation for every
 * operation. Proxy forwards each operation to a wrapped IProviderProxy, or runs the captured
 * invocation when none is wrapped, so subclasses can override only the operations they care about.
 * MethodHandler maps logical parameter slots onto the raw array or onto SQL keys in a query-args
 * Bundle, so values written through set reach the invocation that call later makes.
 */
package com.jalsatix.virtual.core.callbacks;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.hook.RemoteCallbackRef;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import com.jalsatix.virtual.core.AppProcess;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * 
 * ContentProvider代理接口
 */
public interface IProviderProxy {
    /**
     * Implementations that keep the original behaviour finish with handler.call(). That call uses
     * handler.args, not the typed parameters, so a changed parameter reaches the real call only if
     * it is written back through handler.set.
     */
    int bulkInsert(MethodHandler handler, Uri url, ContentValues[] values) throws Throwable;

    int delete(MethodHandler handler, Uri url, String selection, String[] selectionArgs) throws Throwable;

    String[] getStreamTypes(MethodHandler handler, Uri url, String mimeTypeFilter) throws Throwable;

    String getType(MethodHandler handler, Uri url) throws Throwable;

    /**
     * The async variants return nothing. MethodHandler.remoteCallbackSendResult can pass a Bundle
     * to the callback object given here.
     */
    void getTypeAsync(MethodHandler handler, Uri url, Object callback) throws Throwable;

    void getTypeAnonymousAsync(MethodHandler handler, Uri url, Object callback) throws Throwable;

    Uri insert(MethodHandler handler, Uri url, ContentValues value, Bundle extras) throws Throwable;

    AssetFileDescriptor openAssetFile(MethodHandler handler, Uri uri, String mode) throws Throwable;

    ParcelFileDescriptor openFile(MethodHandler handler, Uri uri, String mode) throws Throwable;

    AssetFileDescriptor openTypedAssetFile(MethodHandler handler, Uri uri, String mimeTypeFilter, Bundle opts) throws Throwable;

    Cursor query(MethodHandler handler, Uri url, String[] projection, String selection, String[] selectionArgs, String sortOrder) throws Throwable;

    int update(MethodHandler handler, Uri url, ContentValues values, String selection, String[] selectionArgs) throws Throwable;

    ContentProviderResult[] applyBatch(MethodHandler handler, ArrayList<ContentProviderOperation> operations) throws Throwable;

    /**
     * Here method is the provider call's name string, not the reflected handler.method.
     */
    Bundle call(MethodHandler handler, String method, String args, Bundle extras) throws Throwable;

    Uri canonicalize(MethodHandler handler, Uri url) throws Throwable;

    void canonicalizeAsync(MethodHandler handler, Uri url, Object callback) throws Throwable;

    boolean refresh(MethodHandler handler, Uri url, Bundle args) throws Throwable;

    Uri uncanonicalize(MethodHandler handler, Uri url) throws Throwable;


    /**
     * Wraps one intercepted invocation, with an optional slot table from setParams that lets get
     * and set address parameters by logical position instead of raw argument index.
     */
    class MethodHandler {
        /**
         * Slot values below 16 are direct indices into args. Values of 16 or more add one key flag
         * (16, 32 or 64) to the position of a Bundle argument in the low four bits. For example,
         * 16+3=19 reads the selection string from the Bundle at args[3], and 64+2=66 reads the
         * sort order from args[2]. Only args 0 to 15 can hold that Bundle, and a slot with two
         * flags matches no key.
         */
        public static final int INDEX_FIRST = 16;
        public static final int INDEX_QUERY_ARG_SQL_SELECTION = 16;
        public static final int INDEX_QUERY_ARG_SQL_SELECTION_ARGS = 32;
        public static final int INDEX_QUERY_ARG_SQL_SORT_ORDER = 64;
        /**
         * These match the keys ContentResolver uses for SQL selection, selection arguments and
         * sort order inside a query-args Bundle.
         */
        public static final String QUERY_ARG_SQL_SELECTION = "android:query-arg-sql-selection";
        public static final String QUERY_ARG_SQL_SELECTION_ARGS = "android:query-arg-sql-selection-args";
        public static final String QUERY_ARG_SQL_SORT_ORDER = "android:query-arg-sql-sort-order";

        public static final String REMOTE_CALLBACK_RESULT = "result";
        public static final String REMOTE_CALLBACK_ERROR = "error";
        /**
         * Null until setParams is called. Each entry is an encoded slot, and a negative entry
         * marks a parameter that the intercepted signature does not have.
         */
        private int[] paramIndexes;

        public final String authority;
        public final Method method;
        public final Object who;
        /**
         * Held by reference: set writes into this array, and call passes this same array to
         * Method.invoke, so edits made before call take effect.
         */
        public final Object[] args;

        public MethodHandler(String authority, Method method, Object who, Object[] args) {
            this.authority = authority;
            this.method = method;
            this.who = who;
            this.args = args;
        }

        /**
         * Stores the varargs array by reference and replaces any earlier table. For example,
         * setParams(1, -1, 19) makes get(0) return args[1], get(1) return null, and get(2) return
         * the selection string in the Bundle at args[3].
         */
        public void setParams(int... indexes) {
            this.paramIndexes = indexes;
        }

        public int getParamCount() {
            // Returns 0 when setParams was never called.
            return paramIndexes == null ? 0 : paramIndexes.length;
        }

        /**
         * Returns null for an out-of-range index, a negative slot, a null Bundle or an unknown key
         * flag. The cast is unchecked, so a wrong T fails with ClassCastException at the caller's
         * assignment, and a slot past the end of args throws ArrayIndexOutOfBoundsException.
         */
        @SuppressWarnings("unchecked")
        public <T> T get(int index) {
            if (paramIndexes == null || index < 0 || index >= paramIndexes.length) {
                return null;
            }
            int i = paramIndexes[index];
            if (i < 0) {
                return null;
            }
            if (i < INDEX_FIRST) {
                return (T) args[i];
            }
            // low 4 bits hold the Bundle argument position, the rest selects the query key
            int argIndex = i & 0x0F;
            Bundle extras = (Bundle) args[argIndex];
            if (extras == null) {
                return null;
            }
            // Subtracting the position leaves only the key flag. For example, slot 35 gives
            // position 3 and flag 32, which returns the selection-args array.
            switch (i - argIndex) {
                case INDEX_QUERY_ARG_SQL_SELECTION:
                    return (T) extras.getString(QUERY_ARG_SQL_SELECTION, null);

                case INDEX_QUERY_ARG_SQL_SELECTION_ARGS:
                    return (T) extras.getStringArray(QUERY_ARG_SQL_SELECTION_ARGS);

                case INDEX_QUERY_ARG_SQL_SORT_ORDER:
                    return (T) extras.getString(QUERY_ARG_SQL_SORT_ORDER, null);
            }
            return null;
        }

        /**
         * Does nothing for an out-of-range index or a negative slot. For Bundle slots the value is
         * cast to String, or to String[] for selection args, so a mismatched type throws
         * ClassCastException.
         */
        public <T> void set(int index, T value) {
            if (paramIndexes == null || index < 0 || index >= paramIndexes.length) {
                return;
            }
            int i = paramIndexes[index];
            if (i < 0) {
                return;
            }
            if (i < INDEX_FIRST) {
                args[i] = value;
                return;
            }

            int argIndex = i & 0x0F;
            Bundle extras = (Bundle) args[argIndex];
            // When the Bundle argument is null, a new Bundle is stored back into args so that call
            // sees the written value. The three keys start out mapped to null.
            if (extras == null) {
                extras = new Bundle();
                extras.putString(QUERY_ARG_SQL_SELECTION, null);
                extras.putString(QUERY_ARG_SQL_SELECTION_ARGS, null);
                extras.putString(QUERY_ARG_SQL_SORT_ORDER, null);
                args[argIndex] = extras;
            }
            switch (i - argIndex) {
                case INDEX_QUERY_ARG_SQL_SELECTION:
                    extras.putString(QUERY_ARG_SQL_SELECTION, (String) value);
                    return;

                case INDEX_QUERY_ARG_SQL_SELECTION_ARGS:
                    extras.putStringArray(QUERY_ARG_SQL_SELECTION_ARGS, (String[]) value);
                    return;

                case INDEX_QUERY_ARG_SQL_SORT_ORDER:
                    extras.putString(QUERY_ARG_SQL_SORT_ORDER, (String) value);
                    return;
            }
        }

        /**
         * Does nothing when RemoteCallbackRef.sendResult is null.
         */
        public void remoteCallbackSendResult(Object callback, Bundle bundle) {
            if (RemoteCallbackRef.sendResult != null) {
                RemoteCallbackRef.sendResult.call(callback, bundle);
            }
        }

        /**
         * Invokes with the current args. An InvocationTargetException is unwrapped so the caller
         * sees the provider's own exception, while IllegalAccessException is wrapped in
         * RuntimeException. Because T is unchecked, an int or boolean operation unboxes the result
         * and throws NullPointerException if the invocation returns null.
         */
        public <T> T call() throws Throwable {
            try {
                return (T) method.invoke(who, args);
            } catch (InvocationTargetException ex) {
                throw ex.getTargetException();
            } catch (IllegalAccessException ex) {
                throw new RuntimeException(ex);
            }
        }
    }

    /**
     * Terminal implementation. Every operation ignores its typed parameters and runs the captured
     * invocation, so a subclass can override a few operations and inherit pass-through behaviour
     * for the rest.
     */
    class Stub implements IProviderProxy {

        @Override
        public int bulkInsert(MethodHandler handler, Uri url, ContentValues[] values) throws Throwable {
            return handler.call();
        }

        @Override
        public int delete(MethodHandler handler, Uri url, String selection, String[] selectionArgs) throws Throwable {
            return handler.call();
        }

        @Override
        public String[] getStreamTypes(MethodHandler handler, Uri url, String mimeTypeFilter) throws Throwable {
            return handler.call();
        }

        @Override
        public String getType(MethodHandler handler, Uri url) throws Throwable {
            return handler.call();
        }

        @Override
        public void getTypeAsync(MethodHandler handler, Uri url, Object callback) throws Throwable {
            // The invocation's return value is discarded because the operation is void.
            handler.call();
        }

        @Override
        public void getTypeAnonymousAsync(MethodHandler handler, Uri url, Object callback) throws Throwable {
            handler.call();
        }

        @Override
        public Uri insert(MethodHandler handler, Uri url, ContentValues value, Bundle extras) throws Throwable {
            return handler.call();
        }

        @Override
        public AssetFileDescriptor openAssetFile(MethodHandler handler, Uri uri, String mode) throws Throwable {
            return handler.call();
        }

        @Override
        public ParcelFileDescriptor openFile(MethodHandler handler, Uri uri, String mode) throws Throwable {
            return handler.call();
        }

        @Override
        public AssetFileDescriptor openTypedAssetFile(MethodHandler handler, Uri uri, String mimeTypeFilter, Bundle opts) throws Throwable {
            return handler.call();
        }

        @Override
        public Cursor query(MethodHandler handler, Uri url, String[] projection, String selection, String[] selectionArgs, String sortOrder) throws Throwable {
            return handler.call();
        }

        @Override
        public int update(MethodHandler handler, Uri url, ContentValues values, String selection, String[] selectionArgs) throws Throwable {
            return handler.call();
        }

        @Override
        public ContentProviderResult[] applyBatch(MethodHandler handler, ArrayList<ContentProviderOperation> operations) throws Throwable {
            return handler.call();
        }

        @Override
        public Bundle call(MethodHandler handler, String method, String args, Bundle extras) throws Throwable {
            return handler.call();
        }

        @Override
        public Uri canonicalize(MethodHandler handler, Uri url) throws Throwable {
            return handler.call();
        }

        @Override
        public void canonicalizeAsync(MethodHandler handler, Uri url, Object callback) throws Throwable {
            handler.call();
        }

        @Override
        public boolean refresh(MethodHandler handler, Uri url, Bundle args) throws Throwable {
            return handler.call();
        }

        @Override
        public Uri uncanonicalize(MethodHandler handler, Uri url) throws Throwable {
            return handler.call();
        }

        // CallingPackageInfo

        public int getUid() {
            // Taken from AppProcess and independent of any MethodHandler.
            return AppProcess.getAppUid();
        }

        public int getUserId() {
            return AppProcess.getAppUserId();
        }

        public String getPackageName() {
            return AppProcess.getAppPackage();
        }
    }

    /**
     * ContentProvider代理实现
     */
    class Proxy implements IProviderProxy {

        /**
         * May be null. In that case every operation falls back to handler.call(), so a Proxy with
         * no delegate behaves like Stub.
         */
        protected final IProviderProxy delegate;

        public Proxy(IProviderProxy delegate) {
            this.delegate = delegate;
        }

        @Override
        public int bulkInsert(MethodHandler handler, Uri url, ContentValues[] values) throws Throwable {
            // The explicit type argument is needed for the conditional expression. The Integer
            // result is unboxed to int, which throws NullPointerException if the invocation
            // returns null.
            return delegate == null ? handler.<Integer>call() : delegate.bulkInsert(handler, url, values);
        }

        @Override
        public int delete(MethodHandler handler, Uri url, String selection, String[] selectionArgs) throws Throwable {
            return delegate == null ? handler.<Integer>call() : delegate.delete(handler, url, selection, selectionArgs);
        }

        @Override
        public String[] getStreamTypes(MethodHandler handler, Uri url, String mimeTypeFilter) throws Throwable {
            return delegate == null ? handler.<String[]>call() : delegate.getStreamTypes(handler, url, mimeTypeFilter);
        }

        @Override
        public String getType(MethodHandler handler, Uri url) throws Throwable {
            return delegate == null ? handler.<String>call() : delegate.getType(handler, url);
        }

        @Override
        public void getTypeAsync(MethodHandler handler, Uri url, Object callback) throws Throwable {
            // Void operations use if/else because there is no value to pick in a conditional
            // expression.
            if (delegate == null) {
                handler.call();
            } else {
                delegate.getTypeAsync(handler, url, callback);
            }
        }

        @Override
        public void getTypeAnonymousAsync(MethodHandler handler, Uri url, Object callback) throws Throwable {
            if (delegate == null) {
                handler.call();
            } else {
                delegate.getTypeAnonymousAsync(handler, url, callback);
            }
        }

        @Override
        public Uri insert(MethodHandler handler, Uri url, ContentValues value, Bundle extras) throws Throwable {
            return delegate == null ? handler.<Uri>call() : delegate.insert(handler, url, value, extras);
        }

        @Override
        public AssetFileDescriptor openAssetFile(MethodHandler handler, Uri uri, String mode) throws Throwable {
            return delegate == null ? handler.<AssetFileDescriptor>call() : delegate.openAssetFile(handler, uri, mode);
        }

        @Override
        public ParcelFileDescriptor openFile(MethodHandler handler, Uri uri, String mode) throws Throwable {
            return delegate == null ? handler.<ParcelFileDescriptor>call() : delegate.openFile(handler, uri, mode);
        }

        @Override
        public AssetFileDescriptor openTypedAssetFile(MethodHandler handler, Uri uri, String mimeTypeFilter, Bundle opts) throws Throwable {
            return delegate == null ? handler.<AssetFileDescriptor>call() : delegate.openTypedAssetFile(handler, uri, mimeTypeFilter, opts);
        }

        @Override
        public Cursor query(MethodHandler handler, Uri url, String[] projection, String selection, String[] selectionArgs, String sortOrder) throws Throwable {
            return delegate == null ? handler.<Cursor>call() : delegate.query(handler, url, projection, selection, selectionArgs, sortOrder);
        }

        @Override
        public int update(MethodHandler handler, Uri url, ContentValues values, String selection, String[] selectionArgs) throws Throwable {
            return delegate == null ? handler.<Integer>call() : delegate.update(handler, url, values, selection, selectionArgs);
        }

        @Override
        public ContentProviderResult[] applyBatch(MethodHandler handler, ArrayList<ContentProviderOperation> operations)
                throws Throwable {
            return delegate == null ? handler.<ContentProviderResult[]>call() : delegate.applyBatch(handler, operations);
        }

        @Override
        public Bundle call(MethodHandler handler, String method, String args, Bundle extras) throws Throwable {
            // Same choice as the other operations, with the test written the other way round.
            return delegate != null ? delegate.call(handler, method, args, extras) : handler.<Bundle>call();
        }

        @Override
        public Uri canonicalize(MethodHandler handler, Uri url) throws Throwable {
            return delegate == null ? handler.<Uri>call() : delegate.canonicalize(handler, url);
        }

        @Override
        public void canonicalizeAsync(MethodHandler handler, Uri url, Object callback) throws Throwable {
            if (delegate == null) {
                handler.call();
            } else {
                delegate.canonicalizeAsync(handler, url, callback);
            }
        }

        @Override
        public boolean refresh(MethodHandler handler, Uri url, Bundle args) throws Throwable {
            // The Boolean is unboxed, so a null result from the invocation throws
            // NullPointerException.
            return delegate == null ? handler.<Boolean>call() : delegate.refresh(handler, url, args);
        }

        @Override
        public Uri uncanonicalize(MethodHandler handler, Uri url) throws Throwable {
            return delegate == null ? handler.<Uri>call() : delegate.uncanonicalize(handler, url);
        }
    }
}
