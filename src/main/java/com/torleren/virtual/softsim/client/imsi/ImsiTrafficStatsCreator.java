/*
 * Rebuilds an ImsiTrafficStats from a parcel by reading a single HashMap with ImsiTrafficStats's
 * class loader. The unchecked warning is suppressed because readHashMap returns a raw map.
 */
package com.torleren.virtual.softsim.client.imsi;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;

/**
 * Reads back the value map that ImsiTrafficStats.writeToParcel writes.
 */
class ImsiTrafficStatsCreator implements Parcelable.Creator<ImsiTrafficStats> {

    @Override
    @SuppressWarnings("unchecked")
    public ImsiTrafficStats createFromParcel(Parcel parcel) {
        return new ImsiTrafficStats(parcel.readHashMap(ImsiTrafficStats.class.getClassLoader()));
    }

    @Override
    public ImsiTrafficStats[] newArray(int size) {
        return new ImsiTrafficStats[size];
    }
}
