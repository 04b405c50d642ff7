/*
 * Holds one IMSI's traffic plan data as a map of loosely typed values, reached through fluent
 * setters and typed getters that use fixed PROFILE_ keys. Getters convert whatever is stored,
 * parsing strings and narrowing numbers, and return null instead of throwing when a value is
 * absent or cannot be converted. The same map drives equality, hashing, toString and parcelling,
 * so two instances are equal exactly when their maps are equal.
 */
package com.torleren.virtual.softsim.client.imsi;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;

public class ImsiTrafficStats implements Parcelable {
    private static final String TAG = ImsiTrafficStats.class.getSimpleName();
    /**
     * The only state of the object; the typed accessors use PROFILE_ keys, but the put methods
     * accept any key.
     */
    private HashMap<String, Object> values;

    public ImsiTrafficStats() {
        this.values = new HashMap();
    }

    /**
     * Starts with the IMSI set and plan type 1; the no-argument constructor leaves every key
     * absent.
     */
    public ImsiTrafficStats(String imsi) {
        this.values = new HashMap();
        this.setImsi(imsi).setPlanType(1);
    }

    /**
     * Keeps the given map itself, so later changes to that map show through this object.
     */
    ImsiTrafficStats(HashMap<String, Object> values) {
        this.values = values;
    }

    public void putString(String key, String value) {
        this.values.put(key, value);
    }

    public String getForbidPackage() {
        return this.getString("PROFILE_FORBID_PACKAGE");
    }

    public void putInteger(String key, Integer value) {
        this.values.put(key, value);
    }

    public void putLong(String key, Long value) {
        this.values.put(key, value);
    }

    public void putFloat(String key, Float value) {
        this.values.put(key, value);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Any stored type is returned through toString, so Long 42 gives "42"; an absent key or a null
     * value gives null.
     */
    public String getString(String key) {
        Object value = this.values.get(key);
        return value != null ? value.toString() : null;
    }

    @Override
    public boolean equals(Object object) {
        // Compares only the maps, which keeps equals consistent with hashCode.
        if (object instanceof ImsiTrafficStats) {
            return this.values.equals(((ImsiTrafficStats) object).values);
        } else {
            return false;
        }
    }

    /**
     * Numbers are narrowed with longValue, so Float 3.9 gives 3; a string such as "42" is parsed,
     * while "4x" or any other non-number type is logged and yields null.
     */
    public Long getLong(String key) {
        Object value = this.values.get(key);

        try {
            return value == null ? null : ((Number) value).longValue();
        } catch (ClassCastException e) {
            if (value instanceof CharSequence) {
                try {
                    return Long.valueOf(value.toString());
                } catch (NumberFormatException nfe) {
                    Log.e(TAG, "Cannot parse Long value for " + value + " at key " + key);
                    return null;
                }
            } else {
                Log.e(TAG, "Cannot cast value for " + key + " to a Long: " + value, e);
                return null;
            }
        }
    }

    /**
     * intValue wraps larger longs, so 4294967297L becomes 1; strings go through Integer.valueOf,
     * so "3.5" fails to parse and yields null.
     */
    public Integer getInteger(String key) {
        Object value = this.values.get(key);

        try {
            return value == null ? null : ((Number) value).intValue();
        } catch (ClassCastException e) {
            if (value instanceof CharSequence) {
                try {
                    return Integer.valueOf(value.toString());
                } catch (NumberFormatException nfe) {
                    Log.e(TAG, "Cannot parse Integer value for " + value + " at key " + key);
                    return null;
                }
            } else {
                Log.e(TAG, "Cannot cast value for " + key + " to a Integer: " + value, e);
                return null;
            }
        }
    }

    /**
     * Any Number converts through floatValue; strings are parsed, and a failed parse or any other
     * type yields null.
     */
    public Float getFloat(String key) {
        Object value = this.values.get(key);

        try {
            return value == null ? null : ((Number) value).floatValue();
        } catch (ClassCastException e) {
            if (value instanceof CharSequence) {
                try {
                    return Float.valueOf(value.toString());
                } catch (NumberFormatException nfe) {
                    Log.e(TAG, "Cannot parse Float value for " + value + " at key " + key);
                    return null;
                }
            } else {
                Log.e(TAG, "Cannot cast value for " + key + " to a Float: " + value, e);
                return null;
            }
        }
    }

    @Override
    public int hashCode() {
        return this.values.hashCode();
    }

    /**
     * A null or Boolean value is returned as it is. A string is true only if it equals "true"
     * ignoring case, so "yes" gives false; a number is true when its int value is not zero, so 2
     * gives true and 0 gives false.
     */
    public Boolean getBoolean(String key) {
        Object value = this.values.get(key);

        try {
            return (Boolean) value;
        } catch (ClassCastException e) {
            if (value instanceof CharSequence) {
                return Boolean.valueOf(value.toString());
            } else if (value instanceof Number) {
                return ((Number) value).intValue() != 0;
            } else {
                Log.e(TAG, "Cannot cast value for " + key + " to a Boolean: " + value, e);
                return null;
            }
        }
    }


    public ImsiTrafficStats setImsi(String imsi) {
        this.putString("PROFILE_IMSI", imsi);
        return this;
    }

    public String getImsi() {
        return this.getString("PROFILE_IMSI");
    }

    public ImsiTrafficStats setPlanType(Integer type) {
        this.putInteger("PROFILE_PLAN_TYPE", type);
        return this;
    }

    public Integer getPlanType() {
        return this.getInteger("PROFILE_PLAN_TYPE");
    }

    public ImsiTrafficStats setQuota(Long quota) {
        this.putLong("PROFILE_QUOTA", quota);
        return this;
    }

    public Long getQuota() {
        return this.getLong("PROFILE_QUOTA");
    }

    public ImsiTrafficStats setWeight(Float weight) {
        this.putFloat("PROFILE_WEIGHT", weight);
        return this;
    }

    public Float getWeight() {
        return this.getFloat("PROFILE_WEIGHT");
    }

    public ImsiTrafficStats setUsage(Long usage) {
        this.putLong("PROFILE_USAGE", usage);
        return this;
    }

    public Long getUsage() {
        return this.getLong("PROFILE_USAGE");
    }

    /**
     * Null when the flag was never stored; upsertTrafficStats2 treats null like false and keeps
     * the stored usage.
     */
    public Boolean getOverrideUsage() {
        return this.getBoolean("PROFILE_OVERRIDE_USAGE");
    }

    /**
     * Prints key=value pairs separated by single spaces, in HashMap iteration order, which is not
     * fixed.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        Iterator iterator = this.values.keySet().iterator();

        while (iterator.hasNext()) {
            String key = (String) iterator.next();
            String value = this.getString(key);
            if (builder.length() > 0) {
                builder.append(" ");
            }

            builder.append(key + "=" + value);
        }

        return builder.toString();
    }

    public ImsiTrafficStats setStartTime(Long startTime) {
        this.putLong("PROFILE_START_TIME", startTime);
        return this;
    }

    public Long getStartTime() {
        return this.getLong("PROFILE_START_TIME");
    }

    /**
     * Works like getOverrideUsage, but governs start_time.
     */
    public Boolean getOverrideStartTime() {
        return this.getBoolean("PROFILE_OVERRIDE_START_TIME");
    }

    /**
     * Only the map is written, so every stored value must be a type Parcel.writeMap can handle.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeMap(this.values);
    }

    public ImsiTrafficStats setPermitPackage(String permitPackage) {
        this.putString("PROFILE_PERMIT_PACKAGE", permitPackage);
        return this;
    }

    public String getPermitPackage() {
        return this.getString("PROFILE_PERMIT_PACKAGE");
    }

    public ImsiTrafficStats setForbidPackage(String forbiddenPackage) {
        this.putString("PROFILE_FORBID_PACKAGE", forbiddenPackage);
        return this;
    }


    /**
     * The static Parcelable factory Android requires to rebuild instances from a parcel.
     */
    public static final Creator<ImsiTrafficStats> CREATOR = new ImsiTrafficStatsCreator();



}
