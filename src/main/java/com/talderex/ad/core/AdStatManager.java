/*
 * Counts impressions, clicks and closes per ad id until they are reported, and keeps the counts
 * across process restarts. One instance holds a nested map from ad id to action to count, mirrored
 * as JSON to the library's SharedPreferences after every change. init must run before any stat
 * call, because it sets both the context and the map. getAdStat gives the JSON to report, and
 * cleanStat empties both memory and storage.
 */
package com.talderex.ad.core;

import static com.talderex.ad.core.Constants.ADSTAT_ACTION_CLICKED;
import static com.talderex.ad.core.Constants.ADSTAT_ACTION_CLOSED;
import static com.talderex.ad.core.Constants.ADSTAT_ACTION_IMPRESSION;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.talderex.ad.scope.api.JsonUtils;
import com.talderex.ad.utils.Logger;
import com.talderex.ad.utils.SharedPrefenrencesUtils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 广告的展示、点击、关闭统计，按广告 id 和动作计数，保存在 SharedPreferences 中直到上报成功
 * 
 * JSON: {"ad id": {"impression": 2, "clicked": 1}}
 */
public class AdStatManager {

    private static final String TAG = AdStatManager.class.getSimpleName();
    private static final String SP_KEY_AD_STAT = "sp_key_ad_stat";

    private static AdStatManager mInstance;

    private Context mContext;
    private Map<String, Map<String, Integer>> mStats;

    private AdStatManager() {
    }

    public synchronized static AdStatManager getInstance() {
        if (mInstance == null) {
            mInstance = new AdStatManager();
        }
        return mInstance;
    }

    /**
     * Loads the stats left by an earlier process.
     */
    public synchronized void init(Context context) {
        mContext = context;
        String json = SharedPrefenrencesUtils.getPreferences(context).getString(SP_KEY_AD_STAT, "");
        // A missing or empty entry gives an empty map; the TypeToken asks Gson for LinkedHashMaps,
        // keeping ads and actions in the order they were first recorded.
        mStats = TextUtils.isEmpty(json) ? new LinkedHashMap<String, Map<String, Integer>>()
                : JsonUtils.getGson().<Map<String, Map<String, Integer>>>fromJson(json,
                        new TypeToken<LinkedHashMap<String, LinkedHashMap<String, Integer>>>() {
                        }.getType());
    }

    public void statImpress(String id) {
        stat(id, ADSTAT_ACTION_IMPRESSION);
    }

    public void statClicked(String id) {
        stat(id, ADSTAT_ACTION_CLICKED);
    }

    public void statClosed(String id) {
        stat(id, ADSTAT_ACTION_CLOSED);
    }

    /**
     * For example, two statImpress("a") calls and one statClicked("a") leave a mapped to the
     * impression action with 2 and the click action with 1.
     */
    private synchronized void stat(String id, String action) {
        Logger.d(TAG, " stat " + id + " " + action);
        // An id's inner map is created on its first action.
        Map<String, Integer> actions = mStats.get(id);
        if (actions == null) {
            actions = new LinkedHashMap<String, Integer>();
            mStats.put(id, actions);
        }
        Integer count = actions.get(action);
        actions.put(action, count == null ? 1 : count + 1);
        // Each count is committed at once, so a crash loses no counted action.
        save();
    }

    /**
     * The pending stats as JSON, or "" when there are none.
     */
    public synchronized String getAdStat() {
        // When the map is empty this returns "", which lets save clear the stored entry, so the
        // next init starts from an empty map.
        return mStats.isEmpty() ? "" : JsonUtils.getGson().toJson(mStats);
    }

    public synchronized void cleanStat() {
        mStats.clear();
        save();
    }

    private void save() {
        // Stores exactly what getAdStat returns, so the stored text is always either "" or the
        // JSON of the current map.
        SharedPrefenrencesUtils.getPreferences(mContext).edit()
                .putString(SP_KEY_AD_STAT, getAdStat()).commit();
    }
}
