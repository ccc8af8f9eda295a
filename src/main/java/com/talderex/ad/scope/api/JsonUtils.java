/*
 * One Gson instance shared by the whole library; Gson is thread-safe, so callers may use it at the
 * same time.
 */
package com.talderex.ad.scope.api;

import com.google.gson.Gson;

public class JsonUtils {

    private static final Gson sGson = new Gson();

    public static Gson getGson() {
        return sGson;
    }
}
