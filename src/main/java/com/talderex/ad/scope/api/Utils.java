/*
 * Keeps a random id for each install in the library's SharedPreferences.
 */
package com.talderex.ad.scope.api;

import android.content.Context;
import android.content.SharedPreferences;

import com.talderex.ad.utils.SharedPrefenrencesUtils;

import java.util.UUID;

public class Utils {

    private static final String SP_KEY_UDID = "sp_key_ad_udid";

    /**
     * 获取本次安装的唯一 id：第一次调用时生成并保存，之后一直返回同一个
     */
    public static synchronized String generateUUID(Context context) {
        SharedPreferences sp = SharedPrefenrencesUtils.getPreferences(context);
        String udid = sp.getString(SP_KEY_UDID, null);
        // Being synchronized keeps two first callers from each making an id. commit writes the id
        // before returning, so it lasts across restarts until the app's data is cleared.
        if (udid == null) {
            udid = UUID.randomUUID().toString();
            sp.edit().putString(SP_KEY_UDID, udid).commit();
        }
        return udid;
    }
}
