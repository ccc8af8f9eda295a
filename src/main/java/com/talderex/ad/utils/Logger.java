/*
 * Wraps Android's Log so that messages are written only while the static DEBUG flag is on. Each
 * message goes under a tag built from an app name, the current time of day and the caller's tag.
 * init can replace the app name with a manifest meta-data value, and setDebug switches output on
 * or off. While output is off, every call returns 0 without touching Log.
 */
package com.talderex.ad.utils;

import android.content.Context;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Logger {

    public static boolean DEBUG = false;

    public static String sAppName = ":DOUBAN:";

    public static void setDebug(boolean debug) {
        DEBUG = debug;
    }

    /**
     * Keeps the current name when the meta-data value is null or empty, including the empty string
     * that getAppMetaData returns after an exception.
     */
    public static void init(Context context) {
        String appName = Utils.getAppMetaData(context, "Douban_Appname");
        if (appName != null && !appName.isEmpty()) {
            sAppName = appName;
        }
    }

    /**
     * SimpleDateFormat is not thread-safe, so each thread gets its own formatter.
     */
    private final static ThreadLocal<SimpleDateFormat> sDateFormatter = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            return new SimpleDateFormat("HH:mm:ss.SSS");
        }
    };

    /**
     * For example, with app name A and tag Net at 12:03:45.120, the result is
     * :A:12:03:45.120:Net:.
     */
    private final static String getTag(String subTag) {
        return String.format(":%s:%s:%s:", sAppName,
                sDateFormatter.get().format(new Date(System.currentTimeMillis())), subTag);
    }

    public static int i(String tag, String msg) {
        if (DEBUG) return Log.i(getTag(tag), msg);
        else return 0;
    }

    public static int d(String tag, String msg) {
        if (DEBUG) return Log.d(getTag(tag), msg);
        else return 0;
    }

    public static int v(String tag, String msg) {
        if (DEBUG) return Log.v(getTag(tag), msg);
        else return 0;
    }

    public static int e(String tag, String msg) {
        if (DEBUG) return Log.e(getTag(tag), msg);
        else return 0;
    }

    public static int w(String tag, String msg) {
        if (DEBUG) return Log.w(getTag(tag), msg);
        else return 0;
    }

    /**
     * Logs the throwable's full stack trace as the message body.
     */
    public static int e(String tag, Throwable tr) {
        if (DEBUG) return Log.e(getTag(tag), Log.getStackTraceString(tr));
        else return 0;
    }
}
