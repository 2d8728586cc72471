/*
 * Supplies 100 interchangeable content provider classes, P0 to P99, that share one body. The usual
 * table operations do nothing and return empty results. call() is the only working path: it hands
 * the method, argument and extras to the provider set on the BridgeManager singleton and returns
 * that provider's Bundle. Android creates a provider from the class name it is registered under,
 * so these distinct names let many providers be registered at once. setProvider must run in the
 * process before any call() arrives.
 */
package com.jalsatix.virtual.proxy;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

/**
 * Concrete, unlike ShadowService, so the platform could also instantiate the base class itself;
 * the subclasses add nothing but a new name.
 */
public class ShadowContentProvider extends ContentProvider {
    /**
     * Declared out of numeric order, but together they cover every index from 0 to 99 once,
     * matching BridgeManager's default PROXY_COUNT. Adding a slot means adding a subclass here,
     * because each name must exist as a compiled class.
     */
    public static class P0 extends ShadowContentProvider {}
    public static class P4 extends ShadowContentProvider {}
    public static class P1 extends ShadowContentProvider {}
    public static class P5 extends ShadowContentProvider {}
    public static class P2 extends ShadowContentProvider {}
    public static class P6 extends ShadowContentProvider {}
    public static class P3 extends ShadowContentProvider {}
    public static class P7 extends ShadowContentProvider {}
    public static class P8 extends ShadowContentProvider {}
    public static class P12 extends ShadowContentProvider {}
    public static class P9 extends ShadowContentProvider {}
    public static class P13 extends ShadowContentProvider {}
    public static class P10 extends ShadowContentProvider {}
    public static class P14 extends ShadowContentProvider {}
    public static class P11 extends ShadowContentProvider {}
    public static class P15 extends ShadowContentProvider {}
    public static class P16 extends ShadowContentProvider {}
    public static class P20 extends ShadowContentProvider {}
    public static class P17 extends ShadowContentProvider {}
    public static class P21 extends ShadowContentProvider {}
    public static class P18 extends ShadowContentProvider {}
    public static class P22 extends ShadowContentProvider {}
    public static class P19 extends ShadowContentProvider {}
    public static class P23 extends ShadowContentProvider {}
    public static class P24 extends ShadowContentProvider {}
    public static class P28 extends ShadowContentProvider {}
    public static class P25 extends ShadowContentProvider {}
    public static class P29 extends ShadowContentProvider {}
    public static class P26 extends ShadowContentProvider {}
    public static class P30 extends ShadowContentProvider {}
    public static class P27 extends ShadowContentProvider {}
    public static class P31 extends ShadowContentProvider {}
    public static class P32 extends ShadowContentProvider {}
    public static class P36 extends ShadowContentProvider {}
    public static class P33 extends ShadowContentProvider {}
    public static class P37 extends ShadowContentProvider {}
    public static class P34 extends ShadowContentProvider {}
    public static class P38 extends ShadowContentProvider {}
    public static class P35 extends ShadowContentProvider {}
    public static class P39 extends ShadowContentProvider {}
    public static class P40 extends ShadowContentProvider {}
    public static class P44 extends ShadowContentProvider {}
    public static class P41 extends ShadowContentProvider {}
    public static class P45 extends ShadowContentProvider {}
    public static class P42 extends ShadowContentProvider {}
    public static class P46 extends ShadowContentProvider {}
    public static class P43 extends ShadowContentProvider {}
    public static class P47 extends ShadowContentProvider {}
    public static class P48 extends ShadowContentProvider {}
    public static class P52 extends ShadowContentProvider {}
    public static class P49 extends ShadowContentProvider {}
    public static class P53 extends ShadowContentProvider {}
    public static class P50 extends ShadowContentProvider {}
    public static class P54 extends ShadowContentProvider {}
    public static class P51 extends ShadowContentProvider {}
    public static class P55 extends ShadowContentProvider {}
    public static class P56 extends ShadowContentProvider {}
    public static class P60 extends ShadowContentProvider {}
    public static class P57 extends ShadowContentProvider {}
    public static class P61 extends ShadowContentProvider {}
    public static class P58 extends ShadowContentProvider {}
    public static class P62 extends ShadowContentProvider {}
    public static class P59 extends ShadowContentProvider {}
    public static class P63 extends ShadowContentProvider {}
    public static class P64 extends ShadowContentProvider {}
    public static class P68 extends ShadowContentProvider {}
    public static class P65 extends ShadowContentProvider {}
    public static class P69 extends ShadowContentProvider {}
    public static class P66 extends ShadowContentProvider {}
    public static class P70 extends ShadowContentProvider {}
    public static class P67 extends ShadowContentProvider {}
    public static class P71 extends ShadowContentProvider {}
    public static class P72 extends ShadowContentProvider {}
    public static class P76 extends ShadowContentProvider {}
    public static class P73 extends ShadowContentProvider {}
    public static class P77 extends ShadowContentProvider {}
    public static class P74 extends ShadowContentProvider {}
    public static class P78 extends ShadowContentProvider {}
    public static class P75 extends ShadowContentProvider {}
    public static class P79 extends ShadowContentProvider {}
    public static class P80 extends ShadowContentProvider {}
    public static class P84 extends ShadowContentProvider {}
    public static class P81 extends ShadowContentProvider {}
    public static class P85 extends ShadowContentProvider {}
    public static class P82 extends ShadowContentProvider {}
    public static class P86 extends ShadowContentProvider {}
    public static class P83 extends ShadowContentProvider {}
    public static class P87 extends ShadowContentProvider {}
    public static class P88 extends ShadowContentProvider {}
    public static class P92 extends ShadowContentProvider {}
    public static class P89 extends ShadowContentProvider {}
    public static class P93 extends ShadowContentProvider {}
    public static class P90 extends ShadowContentProvider {}
    public static class P94 extends ShadowContentProvider {}
    public static class P91 extends ShadowContentProvider {}
    public static class P95 extends ShadowContentProvider {}
    public static class P96 extends ShadowContentProvider {}
    public static class P97 extends ShadowContentProvider {}
    public static class P98 extends ShadowContentProvider {}
    /**
     * This is the last slot, so raising PROXY_COUNT alone adds no provider class.
     */
    public static class P99 extends ShadowContentProvider {}

    /**
     * Returning true tells the platform the provider loaded. No state is set up, since all the
     * work happens in call().
     */
    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * No table data lives here, so queries yield a null cursor rather than an empty one.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        return null;
    }

    /**
     * No MIME types are served.
     */
    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Inserts are dropped and return null instead of a new row URI.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    /**
     * Reports zero rows deleted for every request.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    /**
     * Reports zero rows changed for every request.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        return 0;
    }

    /**
     * This is the one real entry point: a client reaches it through ContentResolver.call, and the
     * method name, argument and extras pass through unchanged.
     */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // Throws NullPointerException if setProvider was never called in this process, because the
        // singleton's provider field starts out null.
        return BridgeManager.get().getProvider().onProviderCall(method, arg, extras);
    }
}
