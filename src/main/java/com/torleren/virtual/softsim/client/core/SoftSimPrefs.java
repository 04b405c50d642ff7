/*
 * Stores per-slot IMSIs, per-IMSI time and quota limits, and one boolean flag in the private
 * SharedPreferences file "saved". Keys are built by concatenation: slot 1 gives "imsi1", and IMSI
 * X gives "limit_time_X" or "limit_quota_X". Writes use apply(), which updates the in-memory
 * values at once and writes to disk asynchronously.
 */
package com.torleren.virtual.softsim.client.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.common.base.Optional;

public class SoftSimPrefs {

    private final SharedPreferences prefs;

    public SoftSimPrefs(Context context) {
        this.prefs = context.getSharedPreferences("saved", Context.MODE_PRIVATE);
    }

    public Optional<String> getImsi(int slot) {
        return Optional.fromNullable(prefs.getString("imsi" + slot, null));
    }

    public void saveImsi(int slot, String imsi) {
        prefs.edit().putString("imsi" + slot, imsi).apply();
    }

    public void removeImsi(int slot) {
        prefs.edit().remove("imsi" + slot).apply();
    }

    /**
     * The -1 default and any stored value at or below zero read as absent. Saving 0 or a negative
     * limit therefore looks the same as saving none.
     */
    public Optional<Long> getLimitTime(String imsi) {
        long limitTime = prefs.getLong("limit_time_" + imsi, -1L);
        if (limitTime <= 0) {
            return Optional.absent();
        } else {
            return Optional.of(limitTime);
        }
    }

    public void saveLimitTime(String imsi, long limitTime) {
        prefs.edit().putLong("limit_time_" + imsi, limitTime).apply();
    }

    public void removeLimitTime(String imsi) {
        prefs.edit().remove("limit_time_" + imsi).apply();
    }

    /**
     * Same rule as getLimitTime: a missing quota or one of 0 or less reads as absent.
     */
    public Optional<Long> getLimitQuota(String imsi) {
        long limitQuota = prefs.getLong("limit_quota_" + imsi, -1L);
        if (limitQuota <= 0) {
            return Optional.absent();
        } else {
            return Optional.of(limitQuota);
        }
    }

    public void saveLimitQuota(String imsi, long limitQuota) {
        prefs.edit().putLong("limit_quota_" + imsi, limitQuota).apply();
    }

    public void removeLimitQuota(String imsi) {
        prefs.edit().remove("limit_quota_" + imsi).apply();
    }

    /**
     * Defaults to false when the flag was never saved.
     */
    public boolean isDirectedStarted() {
        return prefs.getBoolean("directed_started", false);
    }

    public void setDirectedStarted(boolean value) {
        prefs.edit().putBoolean("directed_started", value).apply();
    }
}
