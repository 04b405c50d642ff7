/*
 * Creates and versions the single SQLite table softsim in softsim.db, keyed by slot, with ICCID,
 * IMSI, permitted and forbidden package and pilot columns. An upgrade drops the table and
 * recreates it, so stored rows are lost.
 */
package com.torleren.virtual.softsim.client;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

class SoftSimDbHelper extends SQLiteOpenHelper {
  /**
   * Expands to CREATE TABLE softsim (slot INTEGER PRIMARY KEY, iccid VARCHAR(20), imsi
   * VARCHAR(15), permit_package VARCHAR, forbid_package VARCHAR, pilot BIT).
   */
  private static final String CREATE_TABLE_SQL = String.format(
      "CREATE TABLE %s (%s INTEGER PRIMARY KEY, %s VARCHAR(%d), %s VARCHAR(%d)," +
          "%s VARCHAR, %s VARCHAR, %s BIT)",
      "softsim", "slot",
      "iccid", 20, "imsi", 15, "permit_package", "forbid_package", "pilot");
  private static final String DROP_TABLE_SQL = String.format("DROP TABLE IF EXISTS %s", "softsim");

  public SoftSimDbHelper(Context context) {
    // Schema version 3: raising it makes SQLiteOpenHelper call onUpgrade on the next open.
    super(context, "softsim.db", null, 3);
  }

  private void dropTable(SQLiteDatabase database) {
    Log.i(SoftSimProvider.TAG, "dropTable()");
    database.execSQL(DROP_TABLE_SQL);
  }

  @Override
  public void onCreate(SQLiteDatabase database) {
    Log.i(SoftSimProvider.TAG, "onCreate()");
    database.execSQL(CREATE_TABLE_SQL);
  }

  @Override
  public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
    Log.i(SoftSimProvider.TAG, "onUpgrade()");

    // Drop it for now
    dropTable(database);

    // And just create it with the latest schema
    onCreate(database);
  }
}
