// Stand-in for the host SDK's GsonUtils; hands on to Gson. Written in Java so that fromJson returns
// a platform type, as its Kotlin callers expect.
package com.particle.base.utils;

import com.google.gson.Gson;

public final class GsonUtils {
    private static final Gson GSON = new Gson();

    private GsonUtils() {
    }

    public static String toJson(Object value) {
        return GSON.toJson(value);
    }

    public static <T> T fromJson(String json, Class<T> type) {
        return GSON.fromJson(json, type);
    }
}
