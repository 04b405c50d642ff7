/*
 * Read-only content provider over the softsim table. query accepts any projection, selection and
 * sort through a strict SQLiteQueryBuilder, while getType, insert, delete and update all throw.
 * Profiles are written through the static saveProfile and clearProfile instead. These use the
 * static helper that onCreate creates, so onCreate must have run in this process before they are
 * called.
 */
package com.torleren.virtual.softsim.client;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.util.Log;

public class SoftSimProvider extends ContentProvider {
    static final String TAG = SoftSimProvider.class.getSimpleName();

    /**
     * Static so the static writers can reach it; each onCreate replaces it.
     */
    private static SoftSimDbHelper dbHelper;

    public SoftSimProvider() {
    }

    public static void saveProfile(int slotId, String iccId, String imsi, String permitPackage,
            String forbidPackage, boolean isPilot) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("slot", slotId);
        values.put("iccid", iccId);
        values.put("imsi", imsi);
        values.put("permit_package", permitPackage);
        values.put("forbid_package", forbidPackage);
        values.put("pilot", isPilot);
        // replace inserts the row, removing first any row that breaks a uniqueness constraint of
        // the table. The result is the new row id, or -1 on error.
        long result = db.replace("softsim", null, values);
        Log.i(TAG, String.format("saveSoftSimProfile(slot: %d) returns %d", slotId, result));
    }

    public static void clearProfile(int slotId) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // slotId is an int, so the concatenated clause is always a plain number comparison. The
        // result counts the deleted rows, which is 0 when the slot had none.
        int result = db.delete("softsim", "slot = " + slotId, null);
        Log.i(TAG, String.format("clearSoftSimProfile(slot: %d) returns %d", slotId, result));
    }

    @Override
    public boolean onCreate() {
        dbHelper = new SoftSimDbHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        Log.i(TAG, "query()");

        // Using SQLiteQueryBuilder instead of query() method
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        queryBuilder.setTables("softsim");
        // Strict mode has the builder validate the caller's selection so it cannot extend the
        // WHERE clause.
        queryBuilder.setStrict(true);
        // No grouping or having clause is used, and the returned cursor belongs to the caller, who
        // must close it.
        Cursor cursor = queryBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);

        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Writes through the provider interface are refused, so the static methods above are the
        // only write path here.
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        throw new UnsupportedOperationException("Not supported");
    }
}
