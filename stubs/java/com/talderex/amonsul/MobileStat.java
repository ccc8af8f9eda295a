/*
 * SplashActivityTest finds ad events by matching onEvent's "event name" text in this tag's log.
 */
package com.talderex.amonsul;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the company's mobile stats SDK, which can't be had here: it only logs what the app
 * hands it, under the tag "MobileStat".
 */
public class MobileStat {

    private static final String TAG = "MobileStat";

    public static void init(Context context) {
        Log.i(TAG, "init " + context.getPackageName());
    }

    public static void initWithInfo(Context context, long userId) {
        Log.i(TAG, "initWithInfo " + context.getPackageName() + " userId=" + userId);
    }

    public static void onResume(Context context) {
        Log.i(TAG, "onResume " + context.getClass().getName());
    }

    public static void onPause(Context context) {
        Log.i(TAG, "onPause " + context.getClass().getName());
    }

    public static void onEvent(Context context, String event, String name) {
        Log.i(TAG, "onEvent " + event + " " + name);
    }
}
