/*
 * Each instance keeps its rows in an in-memory SQLite database made in onCreate, so nothing
 * outlives it. A preferred APN set without a subId is stored under sub_id -1. Unlike the system
 * provider, update changes only the preferred APN and returns 0 for carriers rows, delete ignores
 * a row id in the URI, and getType always gives null.
 */
package stubs.telephony;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.List;

/**
 * Stand-in for the system's telephony carriers provider (authority "telephony"), on SQLite:
 * carriers (query, insert, delete), carriers/N (one row) and the preferred APN, set by update of
 * carriers/preferapn or carriers/preferapn/subId/N with an apn_id.
 */
public class CarriersProvider extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE carriers (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, apn TEXT,"
                + " numeric TEXT, mcc TEXT, mnc TEXT, type TEXT, mvno_type TEXT, mvno_match_data TEXT)");
        db.execSQL("CREATE TABLE preferapn (sub_id INTEGER UNIQUE, apn_id INTEGER)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        List<String> path = uri.getPathSegments();
        if (path.size() > 1 && path.get(1).equals("preferapn")) {
            return db.query("preferapn", projection, null, null, null, null, "sub_id");
        }
        if (path.size() == 2) {
            return db.query("carriers", projection, "_id = ?", new String[] {path.get(1)},
                    null, null, null);
        }
        return db.query("carriers", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = db.insert("carriers", null, values);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        List<String> path = uri.getPathSegments();
        if (path.size() < 2 || !path.get(1).equals("preferapn")) {
            return 0;
        }
        ContentValues row = new ContentValues();
        row.put("sub_id", path.size() == 4 ? Integer.parseInt(path.get(3)) : -1);
        row.put("apn_id", values.getAsInteger("apn_id"));
        return db.insertWithOnConflict("preferapn", null, row, SQLiteDatabase.CONFLICT_REPLACE) < 0 ? 0 : 1;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete("carriers", selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
