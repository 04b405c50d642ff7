/*
 * Keeps a local SQLite copy of plmn.db in the app's databases directory and looks up PLMN profiles
 * in it by mcc. The constructor copies the file through DatabaseCopier when it is missing, when
 * its stored version is below the expected one, or when reading that version throws. getPlmnByMcc2
 * opens the file read-only on each call, queries plmn_profile, turns the rows into PlmnProfile
 * values through readPlmns, closes the database and returns the first row. No database handle
 * outlives a single call.
 */
package com.torleren.virtual.softsim.client.pilot;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.torleren.virtual.softsim.client.util.DatabaseCopier;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PilotPlmnManager {

  private static String TAG = PilotPlmnManager.class.getSimpleName();

  /**
   * Absolute path of the database file, fixed once in the constructor and reused by every open.
   */
  private final String dbPath;

  public PilotPlmnManager(Context context) {
    Log.i(TAG, String.format("PilotPlmnManager() LOAD_PILOT = %b", true));
    // The directory is built by hand from the package name, so dbPath points into the app's own
    // data directory.
    String prefix = "/data/data/" + context.getPackageName() + "/databases/";
    dbPath = prefix + "plmn.db";
    // A freshly copied file gets no version check; that check only runs when a file was already
    // present.
    if (!(new File(dbPath)).exists()) {
      new DatabaseCopier(context).copyDatabase("plmn.db", "plmn.db", prefix);
    } else {
      Optional<SQLiteDatabase> dbOption = openPlmnDatabase();
      if (dbOption.isPresent()) {
        try {
          int cacheVersion = dbOption.get().getVersion();
          // A cached file whose stored version is lower than this is replaced; for example,
          // cacheVersion 8 is below 9, so the file is copied again, while 9 or higher keeps the
          // existing file.
          int dbVersion = 9;
          Log.i(TAG, String
              .format("PilotPlmnManager() cacheVersion: %d, dbVersion: %d", cacheVersion,
                      dbVersion));
          if (cacheVersion < dbVersion) {
            new DatabaseCopier(context).copyDatabase("plmn.db", "plmn.db", prefix);
          }
        } catch (SQLiteException e) {
          Log.e(TAG, "PilotImsiManager()", e);
          new DatabaseCopier(context).copyDatabase("plmn.db", "plmn.db", prefix);
        }
        // Releases the handle that was opened only for the version check, whether the file was
        // kept or copied again.
        closeDatabase(dbOption.get());
      }
    }
  }

  /**
   * Turns every cursor row into a PlmnProfile and always closes the cursor. The three list columns
   * hold values separated by semicolons: "a;b" becomes ["a","b"] and "" becomes an empty list. Any
   * exception, such as a null column value reaching isEmpty or the null checks in
   * PlmnProfileValue, stops the loop and returns the rows read up to that point.
   */
  private List<PlmnProfile> readPlmns(Cursor cursor) {
    // The list is sized in advance with the row count, and this read happens before the try block.
    List<PlmnProfile> plmnList = new ArrayList<>(cursor.getCount());
    try {
      if (cursor.moveToFirst()) {
        do {
          int id = cursor.getInt(cursor.getColumnIndex("id"));
          String mcc = cursor.getString(cursor.getColumnIndex("mcc"));
          int rat = cursor.getInt(cursor.getColumnIndex("rat"));
          String hplmn = cursor.getString(cursor.getColumnIndex("hplmn"));
          String ehplmnStr = cursor.getString(cursor.getColumnIndex("ehplmns"));
          List<String> ehplmns = ImmutableList.of();
          // The empty case needs its own branch because Guava's Splitter turns "" into a
          // one-element list [""], not an empty list.
          if (!ehplmnStr.isEmpty()) {
            ehplmns = com.google.common.base.Splitter.on(';').splitToList(ehplmnStr);
          }
          String rplmn = cursor.getString(cursor.getColumnIndex("rplmn"));
          String oplmnStr = cursor.getString(cursor.getColumnIndex("oplmns"));
          List<String> oplmns = ImmutableList.of();
          if (!oplmnStr.isEmpty()) {
            oplmns = com.google.common.base.Splitter.on(';').splitToList(oplmnStr);
          }
          String fplmnStr = cursor.getString(cursor.getColumnIndex("fplmns"));
          List<String> fplmns = ImmutableList.of();
          if (!fplmnStr.isEmpty()) {
            fplmns = com.google.common.base.Splitter.on(';').splitToList(fplmnStr);
          }
          plmnList.add(PlmnProfile.create
              (id,
               mcc,
               rat,
               hplmn,
               ehplmns,
               rplmn,
               oplmns,
               fplmns));
        } while (cursor.moveToNext());
      }
    } catch (Exception e) {
      // The error is only logged; the caller gets the partial list and cannot tell that it is
      // incomplete.
      Log.e(TAG, "Find plmn error");
    } finally {
      // Closing the cursor in finally releases it on both success and failure, so callers must not
      // reuse the cursor.
      if (cursor != null) {
        cursor.close();
      }
    }
    return plmnList;
  }

  /**
   * Returns absent only when the file does not exist; an SQLiteException from openDatabase is not
   * caught here and reaches the caller.
   */
  private Optional<SQLiteDatabase> openPlmnDatabase() {
    if (!(new File(dbPath)).exists()) {
      return Optional.absent();
    }
    return Optional
        .of(SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READONLY));
  }

  /**
   * Accepts null or an already closed database, so it can be called whatever state the handle is
   * in.
   */
  private void closeDatabase(SQLiteDatabase database) {
    if (database != null && database.isOpen()) {
      database.close();
    }
  }

  /**
   * Returns the first row of plmn_profile whose mcc matches, or absent when the file is missing or
   * no row matches. The query has no ORDER BY, so when several rows share an mcc, which one comes
   * first is up to SQLite.
   */
  public Optional<PlmnProfile> getPlmnByMcc2(String mcc) {
    Log.i(TAG, String.format("getPlmnByMcc(mcc: %s) ", mcc));
    Optional<SQLiteDatabase> dbOption = openPlmnDatabase();
    if (dbOption.isPresent()) {
      // String.valueOf turns a null mcc into the literal text "null", so the query still runs and
      // matches only rows that store that text.
      Cursor cursor = dbOption.get().query("plmn_profile", null, "mcc = ?",
                                         new String[] {String.valueOf(mcc)}, null,
                                         null, null);
      List<PlmnProfile> plmns = readPlmns(cursor);
      // The cursor is already closed by readPlmns, so only the database handle is left to release
      // here.
      closeDatabase(dbOption.get());
      if (!plmns.isEmpty()) {
        return Optional.of(plmns.get(0));
      } else {
        Log.e(TAG, "No available Plmn found");
        return Optional.absent();
      }
    } else {
      Log.e(TAG, "No available DB found");
      return Optional.absent();
    }
  }
}
