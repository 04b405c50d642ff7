package com.torleren.virtual.softsim.client.imsi;

parcelable ImsiTrafficStats;
