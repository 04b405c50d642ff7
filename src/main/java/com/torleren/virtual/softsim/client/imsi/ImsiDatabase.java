/*
 * Stores SIM profiles and per-IMSI traffic statistics in two SQLite tables keyed by IMSI, and
 * turns a stored profile into a card applet. Each write builds ContentValues from a domain object
 * and then runs REPLACE or UPDATE on the IMSI column. Each read runs a query whose cursor
 * readProfiles or readTrafficStats drains and closes. List fields are stored as semicolon-joined
 * strings and split again on read. Traffic stat upserts read the old row first, so its counters
 * survive unless the caller asks to overwrite them.
 */
package com.torleren.virtual.softsim.client.imsi;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.collect.Iterables;
import com.google.common.collect.ImmutableList;
import com.torleren.virtual.softsim.apdu.CardApplet;
import com.torleren.virtual.softsim.apdu.CardFactory;
import com.torleren.virtual.softsim.apdu.CardProfile;
import com.torleren.virtual.softsim.auth.AuthConstants;
import com.torleren.virtual.softsim.client.util.PackageInfoHelper;

import java.util.ArrayList;
import java.util.List;

public class ImsiDatabase extends SQLiteOpenHelper {
    private static final String TAG = ImsiDatabase.class.getSimpleName();

    /**
     * HPLMN prefixes that make findTestKey supply AuthConstants.OP_CONSTANTS to the card factory;
     * matching uses startsWith, so an hplmn of "46002" or anything beginning with it matches,
     * while "46001" does not.
     */
    private static final String[] PLMN_PREFIXES = new String[]{
            "46000",
            "46002",
            "46004",
            "46007",
            "46008"
    };
    /**
     * Seventeen columns, filled in the order of the placeholders, so a new column needs both a new
     * type slot and a new name in the same position. imsi is the primary key, so REPLACE on an
     * existing IMSI removes the old row and inserts the new one. ehplmns, oplmns and fplmns hold
     * semicolon-joined strings, and is_pilot is read back by comparing with 1.
     */
    private static final String CREATE_PROFILE_TABLE = String.format(
            "CREATE TABLE %s " +
                    "(%s VARCHAR(15) PRIMARY KEY, " +
                    "%s VARCHAR, " +
                    "%s VARCHAR(32), " +
                    "%s VARCHAR(20), " +
                    "%s VARCHAR(4), " +
                    "%s VARCHAR, " +
                    "%s VARCHAR, " +
                    "%s INTEGER, " +
                    "%s VARCHAR, " +
                    "%s VARCHAR, " +
                    "%s VARCHAR, " +
                    "%s VARCHAR, " +
                    "%s VARCHAR, " +
                    "%s INTEGER, " +
                    "%s INTEGER, " +
                    "%s BIT, " +
                    "%s BIGINT)",
            "profile",
            "imsi", "ki", "opc",
            "iccid", "acc", "spn",
            "apn", "rat", "hplmn",
            "ehplmns", "rplmn", "oplmns",
            "fplmns", "sim_type", "secure_environment",
            "is_pilot", "expiration_time"
    );
    /**
     * One row per IMSI; usage and start_time are the counters that upsertTrafficStats2 carries
     * over from the existing row.
     */
    private static final String CREATE_TRAFFIC_STATS_TABLE = String.format(
            "CREATE TABLE %s " +
                    "(%s VARCHAR(15) PRIMARY KEY, " +
                    "%s INTEGER, " +
                    "%s BIGINT, " +
                    "%s FLOAT, " +
                    "%s BIGINT, " +
                    "%s BIGINT, " +
                    "%s VARCHAR, " +
                    "%s VARCHAR)",
            "traffic_stats",
            "imsi", "plan_type",
            "quota", "weight",
            "usage", "start_time",
            "permit_package", "forbid_package"
    );
    private static final String DROP_PROFILE_TABLE = String.format(
            "DROP TABLE IF EXISTS %s",
            "profile");
    private static final String DROP_TRAFFIC_STATS_TABLE = String.format(
            "DROP TABLE IF EXISTS %s",
            "traffic_stats");
    /**
     * Supplies the app signature and package name copied into every CardProfile built here.
     */
    private final PackageInfoHelper securityConfig;

    public ImsiDatabase(Context context) {
        // Schema version 4; raising it triggers onUpgrade, which discards all stored data.
        super(context, "storage.db", null, 4);
        securityConfig = new PackageInfoHelper(context);
    }

    /**
     * Builds one ImsiProfile per row, looking columns up by name so their order does not matter,
     * and closes the cursor before returning; an empty cursor yields an empty list.
     */
    private List<ImsiProfile> readProfiles(Cursor cursor) {
        List<ImsiProfile> imsis = new ArrayList<>(cursor.getCount());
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
                String ehplmns = cursor.getString(cursor.getColumnIndex("ehplmns"));
                // An empty stored string must become an empty list, because Splitter would turn ""
                // into a one-element list holding ""; a value such as "a;b" splits into two
                // entries.
                List<String> ehplmnList = ImmutableList.of();
                if (!ehplmns.isEmpty()) {
                    ehplmnList = com.google.common.base.Splitter.on(';').splitToList(ehplmns);
                }
                String rplmn = cursor.getString(cursor.getColumnIndex("rplmn"));
                String oplmns = cursor.getString(cursor.getColumnIndex("oplmns"));
                List<String> oplmnList = ImmutableList.of();
                if (!oplmns.isEmpty()) {
                    oplmnList = com.google.common.base.Splitter.on(';').splitToList(oplmns);
                }
                String fplmns = cursor.getString(cursor.getColumnIndex("fplmns"));
                List<String> fplmnList = ImmutableList.of();
                if (!fplmns.isEmpty()) {
                    fplmnList = com.google.common.base.Splitter.on(';').splitToList(fplmns);
                }
                // is_pilot becomes true only when the column holds exactly 1.
                ImsiProfile imsiProfile = ImsiProfile.create(imsi, ki, opc, iccid, acc,
                        spn, apn, rat, hplmn, ehplmnList, rplmn, oplmnList, fplmnList,
                        cursor.getInt(cursor.getColumnIndex("sim_type")),
                        cursor.getInt(cursor.getColumnIndex("secure_environment")),
                        cursor.getInt(cursor.getColumnIndex("is_pilot")) == 1,
                        cursor.getLong(cursor.getColumnIndex("expiration_time")));
                imsis.add(imsiProfile);
            } while (cursor.moveToNext());
        }
        // The cursor is closed here, so callers must not use it afterwards.
        cursor.close();
        return imsis;
    }

    /**
     * Works like readProfiles for traffic_stats; each column goes through a fluent setter, so it
     * lands under its PROFILE_ key in the stats map.
     */
    private List<ImsiTrafficStats> readTrafficStats(Cursor cursor) {
        List<ImsiTrafficStats> stats = new ArrayList<>(cursor.getCount());
        if (cursor.moveToFirst()) {
            do {
                String imsi = cursor.getString(cursor.getColumnIndex("imsi"));
                Integer planType = cursor.getInt(cursor.getColumnIndex("plan_type"));
                Long quota = cursor.getLong(cursor.getColumnIndex("quota"));
                Float weight = cursor.getFloat(cursor.getColumnIndex("weight"));
                Long usage = cursor.getLong(cursor.getColumnIndex("usage"));
                Long startTime = cursor.getLong(cursor.getColumnIndex("start_time"));
                String permitPackage = cursor.getString(cursor.getColumnIndex("permit_package"));
                String forbidPackage = cursor.getString(cursor.getColumnIndex("forbid_package"));
                ImsiTrafficStats imsiTrafficStats = new ImsiTrafficStats()
                        .setImsi(imsi).setPlanType(planType).setQuota(quota).setWeight(weight).setUsage(usage).setStartTime(startTime)
                        .setPermitPackage(permitPackage).setForbidPackage(forbidPackage);
                stats.add(imsiTrafficStats);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return stats;
    }

    /**
     * Returns AuthConstants.OP_CONSTANTS when the hplmn starts with any entry of PLMN_PREFIXES,
     * and null for a null, empty or non-matching hplmn; the result goes straight to
     * CardFactory.manufacture.
     */
    private byte[] findTestKey(ImsiProfile imsiProfile) {
        String hplmn = imsiProfile.getHplmn();
        if (hplmn != null && !hplmn.isEmpty()) {
            for (String prefix : PLMN_PREFIXES) {
                if (hplmn.startsWith(prefix)) {
                    return AuthConstants.OP_CONSTANTS;
                }
            }
        }
        return null;
    }

    /**
     * Since imsi is the primary key there is at most one row, and Optional.absent() is returned
     * when none matches; a null imsi is bound as the text "null".
     */
    public Optional<ImsiProfile> findProfile(String imsi) {
        SQLiteDatabase readableDb = this.getReadableDatabase();
        String whereCause = "imsi = ?";
        Cursor cursor = readableDb.query("profile", null, whereCause, new String[]{String.valueOf(imsi)}, null, null, null);
        List<ImsiProfile> imsiProfiles = readProfiles(cursor);
        return Optional.fromNullable(Iterables.getFirst(imsiProfiles, null));
    }

    /**
     * Every column is written, so REPLACE fully overwrites any row with the same IMSI; each list
     * is joined with ';', and an empty list gives "", which readProfiles maps back to an empty
     * list. Returns false only when REPLACE reports -1.
     */
    public boolean upsertProfile(ImsiProfile profile) {
        SQLiteDatabase writableDb = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("imsi", profile.getImsi());
        values.put("ki", profile.getKi());
        values.put("opc", profile.getOpc());
        values.put("iccid", profile.getIccid());
        values.put("acc", profile.getAcc());
        values.put("spn", profile.getSpn());
        values.put("apn", profile.getApn());
        values.put("rat", profile.getRat());
        values.put("hplmn", profile.getHplmn());
        values.put("ehplmns", Joiner.on(';').join(profile.getEhplmns()));
        values.put("rplmn", profile.getRplmn());
        values.put("oplmns", Joiner.on(';').join(profile.getOplmns()));
        values.put("fplmns", Joiner.on(';').join(profile.getFplmns()));
        values.put("sim_type", profile.getSimType());
        values.put("secure_environment", profile.getSecureEnvironment());
        values.put("is_pilot", profile.isPilot());
        values.put("expiration_time", profile.getExpirationTime());
        long result = writableDb.replace("profile", null, values);
        Log.i(TAG, "upsertImsi() returns " + result);
        return result != -1;
    }

    /**
     * Changes only expiration_time and returns true only when exactly one row matched, so an
     * unknown IMSI gives false.
     */
    public boolean updateExpirationTime(String imsi, long expirationTime) {
        SQLiteDatabase writableDb = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("expiration_time", expirationTime);
        String whereCause = "imsi = ?";
        int result = writableDb.update("profile", values, whereCause, new String[]{String.valueOf(imsi)});
        Log.i(TAG, "updateImsiExpirationTime() returns " + result);
        return result == 1;
    }

    /**
     * Removes only the profile row; the IMSI's traffic_stats row stays until deleteTrafficStats2
     * removes it.
     */
    public boolean deleteProfile(String imsi) {
        int result = this.getWritableDatabase().delete("profile", "imsi = ?", new String[]{String.valueOf(imsi)});
        Log.i(TAG, "deleteImsi() returns " + result);
        return result >= 0;
    }

    /**
     * Loads the profile, copies every field except is_pilot and expiration_time into a CardProfile
     * together with the app signature and package name, and asks CardFactory to build the applet
     * with the key from findTestKey, which may be null. An unknown IMSI and a null applet both
     * give Optional.absent().
     */
    public Optional<CardApplet> buildSoftSimProfile(String imsi) {
        Optional<ImsiProfile> imsiProfileOptional = findProfile(imsi);
        if (imsiProfileOptional.isPresent()) {
            ImsiProfile imsiProfile = imsiProfileOptional.get();
            CardProfile cardProfile = CardProfile.create(imsiProfile.getImsi(), imsiProfile.getKi(),
                    imsiProfile.getOpc(), imsiProfile.getIccid(), imsiProfile.getAcc(),
                    imsiProfile.getSpn(), imsiProfile.getApn(), imsiProfile.getRat(), imsiProfile.getHplmn(),
                    imsiProfile.getEhplmns(), imsiProfile.getRplmn(), imsiProfile.getOplmns(), imsiProfile.getFplmns(),
                    imsiProfile.getSimType(), imsiProfile.getSecureEnvironment(),
                    securityConfig.getSignature(), securityConfig.getPackageName());
            CardApplet cardApplet = CardFactory.manufacture(cardProfile, findTestKey(imsiProfile));
            return Optional.fromNullable(cardApplet);
        } else {
            Log.e(TAG, "No corresponding IMSI found");
            return Optional.absent();
        }
    }

    /**
     * REPLACE deletes and reinserts the whole row, so usage and start_time are copied from the
     * existing row unless the caller set the matching override flag to true. A null or false flag
     * keeps the old value; with no existing row the column is left out and stored as NULL.
     * Example: stored usage 500, incoming usage 0 with no override flag, stored usage stays 500.
     */
    public boolean upsertTrafficStats2(ImsiTrafficStats trafficStats) {
        String imsi = trafficStats.getImsi();
        // The lookup runs before the write, so the old counters are still available.
        Optional<ImsiTrafficStats> existing = findTrafficStats2(imsi);
        SQLiteDatabase writableDb = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("imsi", imsi);
        values.put("plan_type", trafficStats.getPlanType());
        values.put("quota", trafficStats.getQuota());
        values.put("weight", trafficStats.getWeight());

        Boolean overrideFlag = trafficStats.getOverrideUsage();
        if (overrideFlag == null || !overrideFlag) {
            if (existing.isPresent()) {
                values.put("usage", existing.get().getUsage());
            }
        } else {
            values.put("usage", trafficStats.getUsage());
        }
        //getOverrideStartTime
        overrideFlag = trafficStats.getOverrideStartTime();
        if (overrideFlag == null || !overrideFlag) {
            if (existing.isPresent()) {
                values.put("start_time", existing.get().getStartTime());
            }
        } else {
            values.put("start_time", trafficStats.getStartTime());
        }
        values.put("permit_package", trafficStats.getPermitPackage());
        values.put("forbid_package", trafficStats.getForbidPackage());
        // Returns false only when REPLACE reports -1.
        long result = writableDb.replace("traffic_stats", null, values);
        Log.i(TAG, "upsertTrafficStats() returns " + result);
        return result != -1;
    }

    /**
     * Same lookup as findProfile but on traffic_stats, giving at most one row.
     */
    public Optional<ImsiTrafficStats> findTrafficStats2(String imsi) {
        Log.i(TAG, "findTrafficStats()");
        SQLiteDatabase readableDb = this.getReadableDatabase();
        String whereCause = "imsi = ?";
        Cursor cursor = readableDb.query("traffic_stats", null, whereCause, new String[]{String.valueOf(imsi)}, null, null, null);
        List<ImsiTrafficStats> trafficStats = readTrafficStats(cursor);
        return Optional.fromNullable(Iterables.getFirst(trafficStats, null));
    }

    /**
     * Overwrites usage without checking any override flag; a null usage stores NULL. Returns true
     * only when exactly one row exists for the IMSI.
     */
    public boolean updateTrafficStatsUsage2(String imsi, Long usage) {
        SQLiteDatabase writableDb = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("usage", usage);
        String whereCause = "imsi = ?";
        int result = writableDb.update("traffic_stats", values, whereCause, new String[]{String.valueOf(imsi)});
        Log.d(TAG, String.format("updateTrafficStatsUsage(imsi: %s, usage: %d) returns %s", imsi, usage, result));
        return result == 1;
    }

    /**
     * Removes only the traffic row; the profile row for the IMSI stays.
     */
    public boolean deleteTrafficStats2(String imsi) {
        int result = this.getWritableDatabase().delete("traffic_stats", "imsi = ?", new String[]{String.valueOf(imsi)});
        Log.i(TAG, "deleteTrafficStats() returns " + result);
        return result >= 0;
    }

    /**
     * False both when the IMSI is unknown and when its stored is_pilot is not 1.
     */
    public boolean isPilotImsi(String imsi) {
        Optional<ImsiProfile> imsiProfileOptional = findProfile(imsi);
        return imsiProfileOptional.isPresent() && imsiProfileOptional.get().isPilot();
    }

    /**
     * Runs once, when the database file is first created, and creates both tables.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.i(TAG, "onCreate()");
        db.execSQL(CREATE_PROFILE_TABLE);
        db.execSQL(CREATE_TRAFFIC_STATS_TABLE);
    }

    /**
     * Any version change drops both tables and recreates them empty, so every stored profile and
     * traffic record is lost; no columns are migrated.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i(TAG, "onUpgrade()");
        db.execSQL(DROP_PROFILE_TABLE);
        db.execSQL(DROP_TRAFFIC_STATS_TABLE);
        onCreate(db);
    }
}
