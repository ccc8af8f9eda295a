/*
 * Thin helpers over the app's default shared preferences.
 */
package com.talderex.artist;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SharedPreferenceUtils {

    private static SharedPreferences getDefaultSharedPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static String getString(Context context, String key) {
        // A missing key yields "" rather than null, so callers test for emptiness.
        return getDefaultSharedPreferences(context).getString(key, "");
    }

    public static boolean putString(Context context, String key, String value) {
        SharedPreferences sp = getDefaultSharedPreferences(context);
        // commit writes synchronously and returns whether the write succeeded.
        return sp.edit().putString(key, value).commit();
    }


}
