package com.torleren.virtual.softsim.client.util;

import android.util.Log;

import com.google.common.base.Optional;
import com.google.gson.Gson;

import java.lang.reflect.Type;

/**
 * The shared Gson is per thread, so this helper can be used from several threads without sharing
 * one parser.
 */
public class GsonHelper<T> {
    static final String logTag = GsonHelper.class.getSimpleName();

    private static final ThreadLocal<Gson> gsonHolder = new GsonThreadLocal();

    public static Gson getGson() {
        return gsonHolder.get();
    }

    /**
     * A caught deserialization failure, and text that parses to null (empty text, a JSON null),
     * leave the result absent instead of throwing.
     */
    public Optional<T[]> fromGson2(String json, Type type) {
        Log.d(logTag, "fromGson()");

        Optional<T[]> objects = Optional.absent();
        try {
            objects = Optional.fromNullable(getGson().fromJson(json, type));
        } catch (com.google.gson.JsonSyntaxException e) {
            Log.e(logTag, "Unable to deserialize from gson string", e);
        }
        return objects;
    }
}
