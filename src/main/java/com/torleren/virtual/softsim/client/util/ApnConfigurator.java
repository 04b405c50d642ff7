/*
 * Manages APN entries in the telephony carriers provider under one fixed carrier name.
 * configureApn2 looks up a matching entry, inserts one if none exists, and then marks it as
 * preferred for the subscription. clearApn2 deletes every entry under that name. The multi-SIM
 * flag is read once in the constructor and decides which preferred-APN URI the update goes to.
 * Provider permission errors are logged and turned into -1 ids or false results.
 */
package com.torleren.virtual.softsim.client.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;

public class ApnConfigurator {
    private static final String logTag = ApnConfigurator.class.getSimpleName();

    private static final Uri carriersUri = Uri.parse("content://telephony/carriers");
    private static final Uri preferApnUri = Uri.parse("content://telephony/carriers/preferapn");

    private final ContentResolver contentResolver;
    private final boolean multiSimEnabled;

    public ApnConfigurator(Context context) {
        contentResolver = context.getContentResolver();

        boolean isMultiSim = false;
        try {
            // Calls isMultiSimEnabled on the telephony service by reflection; if the call fails,
            // single-SIM is assumed.
            isMultiSim = (Boolean) TelephonyManager.class
                    .getDeclaredMethod("isMultiSimEnabled")
                    .invoke(context.getSystemService(Context.TELEPHONY_SERVICE));
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            Log.e(logTag, "Reflection failed", e);
        }
        this.multiSimEnabled = isMultiSim;
    }

    private int queryApnId(String apn, String mccMnc) {
        Log.i(logTag, "lookupApn()");

        Cursor cursor = null;
        try {
            // The lookup matches name, apn and numeric only, so an existing entry is reused
            // whatever its MVNO match data.
            cursor = contentResolver.query(
                    carriersUri,
                    null,
                    "name = ? AND apn = ? AND numeric = ?",
                    new String[]{"Redtea Mobile", apn, mccMnc},
                    null);
        } catch (SecurityException e) {
            Log.e(logTag, "Permission denied", e);
        }

        // -1 covers no match, a null cursor and a denied query; callers treat any negative id as
        // missing.
        int apnId = -1;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                apnId = cursor.getInt(cursor.getColumnIndex("_id"));
            }
            cursor.close();
        }

        return apnId;
    }

    private int insertApn2(String apn, String mccMnc, String imsi) {
        Log.i(logTag, "insertApn()");

        ContentValues contentValues = new ContentValues();
        contentValues.put("name", "Redtea Mobile");
        contentValues.put("apn", apn);
        contentValues.put("numeric", mccMnc);
        // mccMnc is split after three characters, e.g. "310260" gives mcc "310" and mnc "260", and
        // "46001" gives "460" and "01"; fewer than three characters makes substring throw.
        contentValues.put("mcc", mccMnc.substring(0, 3));
        contentValues.put("mnc", mccMnc.substring(3));
        contentValues.put("type", "default");

        // The imsi is used only when a new entry is inserted, as its MVNO match data.
        contentValues.put("mvno_type", "imsi");
        contentValues.put("mvno_match_data", imsi);

        Uri uri = null;
        try {
            uri = contentResolver.insert(carriersUri, contentValues);
        } catch (SecurityException e) {
            Log.e(logTag, "Permission denied", e);
        }

        Cursor cursor = null;
        if (uri != null) {
            try {
                // The inserted row is read back through the URI the insert returned, to get its
                // _id.
                cursor = contentResolver
                        .query(uri, null, null, null, null);
            } catch (SecurityException e) {
                Log.e(logTag, "Permission denied", e);
            }
        }
        int apnId = -1;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                apnId = cursor.getInt(cursor.getColumnIndex("_id"));
            }
            cursor.close();
        }
        return apnId;
    }

    private boolean setPreferredApn2(int subId, int apnId) {
        Log.i(logTag, "setPreferredApn()");

        ContentValues contentValues = new ContentValues();
        contentValues.put("apn_id", apnId);

        Uri uri;
        if (!multiSimEnabled) {
            uri = preferApnUri;
        } else {
            // For example, subId 3 gives preferapn/subId/3; on single-SIM devices subId is
            // ignored.
            uri = Uri.withAppendedPath(preferApnUri, "subId" + '/' + subId);
        }

        boolean isSuccess = false;
        try {
            // The update succeeds only if at least one row was updated.
            isSuccess = contentResolver.update(
                    uri,
                    contentValues,
                    null,
                    null) > 0;
        } catch (SecurityException e) {
            Log.e(logTag, "Permission denied", e);
        }

        return isSuccess;
    }

    public boolean configureApn2(String apn, String mccMnc, int subId, String imsi) {
        int apnId = queryApnId(apn, mccMnc);

        if (apnId < 0) {
            apnId = insertApn2(apn, mccMnc, imsi);
        }

        boolean isSuccess = false;
        // The id is either found or newly inserted; a failed insert skips the preferred-APN step
        // and returns false.
        if (apnId >= 0) {
            if (setPreferredApn2(subId, apnId)) {
                isSuccess = true;
            }
        }

        Log.i(logTag, String.format(
                "configureApn(apn: %s, mccMnc: %s, subId: %d) returns %b",
                apn, mccMnc, subId, isSuccess));

        return isSuccess;
    }

    public boolean clearApn2() {
        boolean isSuccess;

        try {
            // Removes every entry with the fixed name, whatever its apn. The deleted row count is
            // never negative, so the result is true whenever the delete completes, including when
            // zero rows are deleted.
            isSuccess = contentResolver
                    .delete(carriersUri, "name = ?", new String[]{"Redtea Mobile"})
                    >= 0;
        } catch (SecurityException e) {
            Log.e(logTag, "Permission denied", e);
            isSuccess = false;
        }

        Log.i(logTag, String.format("clearApn() returns %b", isSuccess));

        return isSuccess;
    }
}
