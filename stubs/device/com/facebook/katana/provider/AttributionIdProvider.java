/*
 * Stand-in for the Facebook app's attribution id provider, another program on the device: it
 * answers every query with one stored id in the column "aid". The launcher and the tests register
 * it through Robolectric.
 */
package com.facebook.katana.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.UUID;

public class AttributionIdProvider extends ContentProvider {
    public static final String AUTHORITY = "com.facebook.katana.provider.AttributionIdProvider";
    /** The device's attribution id. */
    public static final String ms_attributionId = UUID.randomUUID().toString();

    @Override public boolean onCreate() { return true; }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[] {"aid"});
        cursor.addRow(new Object[] {ms_attributionId});
        return cursor;
    }

    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
}
