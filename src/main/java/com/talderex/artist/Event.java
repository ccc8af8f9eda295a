/*
 * Sends app statistics to two analytics libraries, MobileStat and Umeng's MobclickAgent, side by
 * side. init must run first; the application calls it at startup. The record methods then forward
 * resume, pause and named events to both libraries.
 */
package com.talderex.artist;

import android.content.Context;
import android.text.TextUtils;

import com.talderex.amonsul.MobileStat;
import com.umeng.analytics.MobclickAgent;

public class Event {

    private static final String TAG = "Event";

    public static final String SHOW_AD = "show_ad";

    public static final String CLICK_AD_BUTTON = "click_ad_button";
    public static final String CLICK_AD_IMAGE = "click_ad_image";

    public static void init(Context context) {
        String userId = SharedPreferenceUtils.getString(context, Constants.KEY_USER_ID);
        if (TextUtils.isEmpty(userId)) {
            MobileStat.init(context);
        } else {
            // A stored ID that is not a positive long falls back to plain init with no user info.
            // For example, "abc" fails to parse and leaves id at 0, as does "0".
            long id = 0l;
            try {
                id = Long.parseLong(userId);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

            if (id > 0) {
                MobileStat.initWithInfo(context, id);
            } else {
                MobileStat.init(context);
            }
        }
        // update Umeng online config
        MobclickAgent.updateOnlineConfig(context);
    }

    public static void recordOnResume(Context context) {
        MobileStat.onResume(context);
        MobclickAgent.onResume(context);
    }

    public static void recordOnPause(Context context) {
        MobileStat.onPause(context);
        MobclickAgent.onPause(context);
    }

    public static void recordEvent(Context context, String event, String name) {
        MobileStat.onEvent(context, event, name);
        MobclickAgent.onEvent(context, event, name);
    }

}
