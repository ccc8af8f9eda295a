/*
 * Counts how many times each ad has been shown today, so the splash can apply an ad's maxPerDay.
 * One process-wide instance keeps a map from ad id to AdOpRecord in memory. The map is loaded as
 * JSON from the library's SharedPreferences when the instance is created, and the whole map is
 * written back after every change. A record keeps the day of its last count, so a count from an
 * earlier day reads as 0 without any reset job. rebuildOpRecord trims the map to the ads in the
 * latest list.
 */
package com.talderex.ad.core;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.talderex.ad.model.DoubanAds;
import com.talderex.ad.scope.api.JsonUtils;
import com.talderex.ad.utils.Logger;
import com.talderex.ad.utils.SharedPrefenrencesUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 本地广告操作记录: 每个广告当天的展示次数，用于 maxPerDay 限制
 */
public class AdOpRecordManager {

    private static final String TAG = AdOpRecordManager.class.getSimpleName();
    private static final String SP_KEY_AD_OP_RECORD = "sp_key_ad_op_record";
    public static final String AD_OP_ACTION_SHOW = "ad_op_action_show";

    private static AdOpRecordManager mInstance;

    private Context mContext;
    private Map<String, AdOpRecord> mRecords;

    private AdOpRecordManager(Context context) {
        // Keeps the application context, so the singleton never holds on to an activity.
        mContext = context.getApplicationContext();
        String json = SharedPrefenrencesUtils.getPreferences(mContext)
                .getString(SP_KEY_AD_OP_RECORD, "");
        // When nothing is saved yet, the map starts empty; otherwise Gson rebuilds it from the
        // JSON that save wrote.
        mRecords = TextUtils.isEmpty(json) ? new HashMap<String, AdOpRecord>()
                : JsonUtils.getGson().<Map<String, AdOpRecord>>fromJson(json,
                        new TypeToken<HashMap<String, AdOpRecord>>() {
                        }.getType());
    }

    public synchronized static AdOpRecordManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new AdOpRecordManager(context);
        }
        return mInstance;
    }

    /**
     * Only "ad_op_action_show" is counted: one more show of the ad today.
     */
    public synchronized void adOpRecord(String id, String action) {
        if (AD_OP_ACTION_SHOW.equals(action)) {
            AdOpRecord record = getAdOpRecord(id);
            record.mDay = today();
            record.mShowTimes = record.getOneDayShowTimes() + 1;
            // The put stores a record that was new for this id; a record already in the map was
            // changed in place by the lines above.
            mRecords.put(id, record);
            Logger.d(TAG, " ad " + id + " shows today " + record.mShowTimes);
            // Every show is written out at once, so counts survive the process ending.
            save();
        }
    }

    /**
     * Never null: an unknown ad gets an empty record.
     */
    public synchronized AdOpRecord getAdOpRecord(String id) {
        // Returns the stored object itself, so changing it changes the map's entry.
        AdOpRecord record = mRecords.get(id);
        return record != null ? record : new AdOpRecord();
    }

    /**
     * Drops the records of ads that are no longer in doubanAds.
     */
    public synchronized void rebuildOpRecord(DoubanAds doubanAds) {
        List<String> ids = new ArrayList<String>();
        // With no list, ids stays empty and retainAll below drops every record.
        if (doubanAds.doubanAdList != null) {
            for (DoubanAds.DoubanAd doubanAd : doubanAds.doubanAdList) {
                ids.add(doubanAd.id);
            }
        }
        // keySet is a view of the map, so retainAll removes the entries themselves; for example,
        // records for a, b and c with a list of b and d keep only b.
        mRecords.keySet().retainAll(ids);
        save();
    }

    private void save() {
        // Serializes the whole map each time; commit writes synchronously on the calling thread.
        SharedPrefenrencesUtils.getPreferences(mContext).edit()
                .putString(SP_KEY_AD_OP_RECORD, JsonUtils.getGson().toJson(mRecords)).commit();
    }

    private static String today() {
        // The local-time day as eight digits, used only to compare with mDay; a new
        // SimpleDateFormat per call avoids sharing one, which is not thread-safe.
        return new SimpleDateFormat("yyyyMMdd").format(new Date(System.currentTimeMillis()));
    }

    public static class AdOpRecord {
        /**
         * Day of the last counted show, in today()'s format; null for a new record. Gson saves the
         * fields under these names.
         */
        private String mDay;
        private int mShowTimes;

        /**
         * Today's shows, 0 when the record is from an earlier day.
         */
        public int getOneDayShowTimes() {
            return today().equals(mDay) ? mShowTimes : 0;
        }
    }
}
