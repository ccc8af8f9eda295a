/*
 * Gives every part of the library the same private preferences file, so keys such as the stats and
 * show records share one namespace and must stay distinct.
 */
package com.talderex.ad.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 广告库自己的 SharedPreferences
 */
public class SharedPrefenrencesUtils {

    private static final String SP_NAME = "douban_ad_sp";

    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    public static long getLong(Context context, String key, long def) {
        return getPreferences(context).getLong(key, def);
    }

    public static void putLong(Context context, String key, long value) {
        // commit writes synchronously and blocks the calling thread until the write is done.
        getPreferences(context).edit().putLong(key, value).commit();
    }
}
