/*
 * Keeps a local SQLite file, pilot.db, with a pilot_profile table. It offers three operations on
 * that table: pick one row at random as an ImsiProfile, bulk-insert profiles parsed by GsonHelper,
 * and delete all rows. The constructor has DatabaseCopier put a fresh copy in place when the file
 * is missing, when its version is below 3, or when reading the version fails. Each operation opens
 * its own connection through openReadOnly or openWritable and closes it before returning, so no
 * connection is held between calls. List columns are stored as ';'-joined text and split again
 * when read.
 */
package com.torleren.virtual.softsim.client.pilot;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.google.common.base.Optional;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;
import com.torleren.virtual.softsim.client.imsi.ImsiProfile;
import com.torleren.virtual.softsim.client.util.DatabaseCopier;
import com.torleren.virtual.softsim.client.util.GsonHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class PilotImsiManager {
    private static String TAG = PilotImsiManager.class.getSimpleName();

    private final String dbPath;

    /**
     * The column order here must match the order of values in PilotImsiProfile.toSql, because the
     * two are joined into one INSERT with no matching by name. Both have 17 entries.
     */
    private static final String INSERT_PREFIX = String.format(
            "INSERT INTO %s ( %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s ) VALUES ",
            "pilot_profile",
            "imsi",
            "ki",
            "opc",
            "iccid",
            "acc",
            "spn",
            "apn",
            "rat",
            "hplmn",
            "ehplmns",
            "rplmn",
            "oplmns",
            "fplmns",
            "sim_type",
            "secure_environment",
            "is_pilot",
            "expiration_time");

    /**
     * Always true, so the constructor always sets dbPath and prepares the file.
     */
    private static final boolean LOAD_PILOT = true;

    public PilotImsiManager(Context context) {
        Log.i(TAG, String.format("PilotImsiManager() LOAD_PILOT = %b", LOAD_PILOT));
        if (LOAD_PILOT) {
            // The path is built by hand under the app's data directory, and openReadOnly and
            // openWritable later check only that this file exists.
            String dbDirectory = "/data/data/" + context.getPackageName() + "/databases/";
            this.dbPath = dbDirectory + "pilot.db";
            File dbFile = new File(dbPath);
            if (!dbFile.exists()) {
                // The copy source name is chosen at random each time, from up to 100 possible
                // names.
                new DatabaseCopier(context).copyDatabase(generateDbName(), "pilot.db", dbDirectory);
            } else {
                Optional<SQLiteDatabase> maybeDatabase = openReadOnly();
                if (maybeDatabase.isPresent()) {
                    try {
                        SQLiteDatabase database = maybeDatabase.get();
                        // getVersion reads SQLite's user_version. A file older than version 3 is
                        // replaced.
                        int cacheVersion = database.getVersion();
                        int dbVersion = 3;
                        Log.i(TAG, String.format("PilotImsiManager() cacheVersion: %d, dbVersion: %d", cacheVersion, dbVersion));
                        if (cacheVersion < dbVersion) {
                            new DatabaseCopier(context).copyDatabase(generateDbName(), "pilot.db", dbDirectory);
                        }
                    } catch (SQLiteException e) {
                        // A file whose version cannot be read is replaced as well.
                        Log.e(TAG, "PilotImsiManager()", e);
                        new DatabaseCopier(context).copyDatabase(generateDbName(), "pilot.db", dbDirectory);
                    }
                    // The read-only handle is closed after any copy, including on the failure
                    // path.
                    closeDatabase(maybeDatabase.get());
                }
            }
        }
    }

    /**
     * Reads every row of the cursor into a profile and always closes the cursor, so callers must
     * not use it afterwards. Any exception stops reading and returns the rows parsed so far,
     * possibly none. One example is a null in a text column that then fails isEmpty or the
     * profile's null checks.
     */
    private List<ImsiProfile> parseProfiles(Cursor cursor) {
        List<ImsiProfile> profiles = new ArrayList<>(cursor.getCount());
        try {
            if (cursor.moveToFirst()) {
                do {
                    String imsi = cursor.getString(cursor.getColumnIndex("imsi"));
                    String ki = cursor.getString(cursor.getColumnIndex("ki"));
                    String opc = cursor.getString(cursor.getColumnIndex("opc"));
                    String iccid = cursor.getString(cursor.getColumnIndex("iccid"));
                    String acc = cursor.getString(cursor.getColumnIndex("acc"));
                    String spn = cursor.getString(cursor.getColumnIndex("spn"));
                    String apn = cursor.getString(cursor.getColumnIndex("apn"));
                    int rat = cursor.getInt(cursor.getColumnIndex("rat"));
                    String hplmn = cursor.getString(cursor.getColumnIndex("hplmn"));
                    String ehplmnsStr = cursor.getString(cursor.getColumnIndex("ehplmns"));
                    List<String> ehplmns = ImmutableList.of();
                    // An empty column becomes an empty list, and otherwise x;y becomes [x, y].
                    // This is the inverse of the join in PilotImsiProfile.toSql.
                    if (!ehplmnsStr.isEmpty()) {
                        ehplmns = Splitter.on(';').splitToList(ehplmnsStr);
                    }
                    String rplmn = cursor.getString(cursor.getColumnIndex("rplmn"));
                    String oplmnsStr = cursor.getString(cursor.getColumnIndex("oplmns"));
                    List<String> oplmns = ImmutableList.of();
                    if (!oplmnsStr.isEmpty()) {
                        oplmns = Splitter.on(';').splitToList(oplmnsStr);
                    }
                    String fplmnsStr = cursor.getString(cursor.getColumnIndex("fplmns"));
                    List<String> fplmns = ImmutableList.of();
                    if (!fplmnsStr.isEmpty()) {
                        fplmns = Splitter.on(';').splitToList(fplmnsStr);
                    }
                    int simType = cursor.getInt(cursor.getColumnIndex("sim_type"));
                    int secureEnvironment = cursor.getInt(cursor.getColumnIndex("secure_environment"));
                    // Only 1 counts as true, matching the 1 or 0 that toSql writes.
                    boolean isPilot = cursor.getInt(cursor.getColumnIndex("is_pilot")) == 1;
                    long expirationTime = cursor.getLong(cursor.getColumnIndex("expiration_time"));

                    profiles.add(
                            ImsiProfile.create(
                                    imsi, ki, opc, iccid, acc, spn, apn, rat,
                                    hplmn, ehplmns, rplmn, oplmns, fplmns,
                                    simType, secureEnvironment, isPilot, expirationTime));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.e(TAG, "Find pilot error");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return profiles;
    }

    /**
     * Runs one statement on its own writable connection and closes it in finally. It returns false
     * when the file is missing or the statement throws SQLException, and true otherwise.
     */
    private boolean execSql(String sql) {
        Log.i(TAG, "execSQL()");
        Optional<SQLiteDatabase> maybeDatabase = openWritable();
        if (maybeDatabase.isPresent()) {
            try {
                SQLiteDatabase database = maybeDatabase.get();
                database.execSQL(sql);
            } catch (SQLException e) {
                Log.e(TAG, "Unable to execSQL", e);
                return false;
            } finally {
                closeDatabase(maybeDatabase.get());
            }
            return true;
        } else {
            Log.e(TAG, "No available DB found");
            return false;
        }
    }

    /**
     * Returns absent only when the file does not exist. If the file exists but cannot be opened,
     * openDatabase throws SQLiteException to the caller. The caller owns the returned database and
     * must close it.
     */
    private Optional<SQLiteDatabase> openWritable() {
        File dbFile = new File(dbPath);
        if (!dbFile.exists()) {
            return Optional.absent();
        }
        SQLiteDatabase db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READWRITE);
        return Optional.of(db);
    }

    /**
     * Same contract as openWritable, but the connection is read-only.
     */
    private Optional<SQLiteDatabase> openReadOnly() {
        File dbFile = new File(dbPath);
        if (!dbFile.exists()) {
            return Optional.absent();
        }
        SQLiteDatabase db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READONLY);
        return Optional.of(db);
    }


    private String generateDbName() {
        String dbName = "pilot_" + randomSuffix() + ".db";
        Log.d(TAG, String.format("getDBName() returned: %s", dbName));
        return dbName;
    }

    /**
     * Seeded from the current time, nextInt(100) gives 0 to 99, padded to two digits. For example,
     * 7 becomes 07 and 42 stays 42, so generated names run from pilot_00.db to pilot_99.db.
     */
    private String randomSuffix() {
        Random random = new Random(System.currentTimeMillis());
        int randomInt = random.nextInt(100);
        if (randomInt >= 10) {
            return String.valueOf(randomInt);
        } else {
            return "0" + randomInt;
        }
    }

    /**
     * Accepts null or an already closed handle, so it can be called on any path.
     */
    private void closeDatabase(SQLiteDatabase database) {
        if (database != null && database.isOpen()) {
            database.close();
        }
    }

    /**
     * Loads the whole pilot_profile table and returns one row chosen at random. It returns absent
     * when the file is missing, when the query throws SQLiteException (for example when there is
     * no such table), or when no row parses.
     */
    public Optional<ImsiProfile> selectPilotProfile2() {
        Log.i(TAG, "selectPilotProfile() ");
        Optional<SQLiteDatabase> maybeDatabase = openReadOnly();
        if (maybeDatabase.isPresent()) {
            SQLiteDatabase database = maybeDatabase.get();
            Cursor cursor = null;
            try {
                cursor = database.query("pilot_profile", null, null, null, null, null, null);
            } catch (SQLiteException e) {
                Log.e(TAG, "No available pilot table found");
                closeDatabase(database);
                return Optional.absent();
            }

            // parseProfiles closes the cursor, and the database is closed right after, before the
            // choice is made.
            List<ImsiProfile> profiles = parseProfiles(cursor);
            closeDatabase(maybeDatabase.get());
            if (!profiles.isEmpty()) {
                Random random = new Random(System.currentTimeMillis());
                // With 3 profiles, nextInt(3) gives index 0, 1 or 2.
                int randomInt = random.nextInt(profiles.size());
                return Optional.of(profiles.get(randomInt));
            } else {
                Log.e(TAG, "No available Pilot IMSI found");
                return Optional.absent();
            }
        } else {
            Log.e(TAG, "No available DB found");
            return Optional.absent();
        }
    }

    /**
     * Returns false when content does not parse or when a batch fails. Batches sent before a
     * failure stay in the table, because each is a separate statement. An empty array inserts
     * nothing and returns true.
     */
    public boolean addPilotImsi2(String content) {
        Log.d(TAG, "addPilotImsi()");
        GsonHelper<PilotImsiProfile> helper = new GsonHelper<>();
        Optional<PilotImsiProfile[]> maybeProfiles = helper.fromGson2(content, new PilotImsiProfilesType(this).getType());
        if (maybeProfiles.isPresent()) {
            String sql = INSERT_PREFIX;
            PilotImsiProfile[] profiles = maybeProfiles.get();
            int count = 0;
            // rows are inserted in batches of at most 100 per statement
            for (PilotImsiProfile profile : profiles) {
                sql += profile.toSql();
                count++;
                // Below 100 rows a separator is appended. At 100 rows the statement has no
                // trailing separator and is sent. With 250 profiles, two statements of 100 are
                // sent here and the last 50 after the loop.
                if (count < 100) {
                    sql += ", ";
                } else {
                    if (!execSql(sql + ";")) {
                        return false;
                    }
                    sql = INSERT_PREFIX;
                    count = 0;
                }
            }

            // count is 0 when the array was empty or its size was a multiple of 100, so nothing is
            // left to send.
            if (count == 0) {
                return true;
            } else {
                // Drops the trailing comma and space left after the last row before ending the
                // statement.
                sql = sql.substring(0, sql.length() - 2);
                sql += ";";
                return execSql(sql);
            }
        }
        return false;
    }

    /**
     * Deletes all rows but keeps the table, so later inserts and selects still find it. Returns
     * the execSql result.
     */
    public boolean clearImsi2() {
        String sql = "delete from pilot_profile";
        boolean result = execSql(sql);

        Log.i(TAG, "clearImsi() returns " + result);
        return result;
    }
}
