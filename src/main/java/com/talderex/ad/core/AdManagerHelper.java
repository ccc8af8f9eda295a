/*
 * Static helpers for the ad manager's background work: prefetching ad images, saving a fetched ad
 * set to the file cache, reading it back, and uploading pending statistics. The JSON cached under
 * FILE_KEY_DOUBAN_ADS carries data from saveData after a network fetch to getLocalData when an ad
 * is launched. saveData also rebuilds the per-ad operation records from the new set before the
 * cache is replaced.
 */
package com.talderex.ad.core;

import static com.talderex.ad.core.Constants.ADSTAT_RESPONSE_OK;
import static com.talderex.ad.core.Constants.FILE_KEY_DOUBAN_ADS;

import android.content.Context;
import android.text.TextUtils;

import com.talderex.ad.image.ImageLoader;
import com.talderex.ad.io.FileCache;
import com.talderex.ad.model.AdStatResponse;
import com.talderex.ad.model.DoubanAds;
import com.talderex.ad.scope.DoubanAdApi;
import com.talderex.ad.scope.api.JsonUtils;
import com.talderex.ad.utils.Logger;

import java.io.StringReader;

public class AdManagerHelper {

    private static final String TAG = AdManagerHelper.class.getSimpleName();
    
    protected static void downloadImage(DoubanAds doubanAds) {
        if (doubanAds != null && doubanAds.doubanAdList != null) {
            ImageLoader imageLoader = ImageLoader.getInstance();
            for (DoubanAds.DoubanAd doubanAd : doubanAds.doubanAdList) {  // 暂时下载全部图片
                // Requests a load for every ad's image, not only the ones that later pass
                // filtering, so that AdDataFilter's cache check can succeed on a later launch.
                imageLoader.doLoadImage(doubanAd.contentUrl);
            }
        }
    }

    protected static void saveData(Context context,DoubanAds doubanAds) {
        if (doubanAds != null) {
            Logger.d(TAG, " saveData ");
            // 需要先把最近下载的doubanAds 与 本地的数据进行比较 ,然后再缓存拉取到的数据, 并重建 本地数据的整理 
            AdOpRecordManager.getInstance(context).rebuildOpRecord(doubanAds);
            FileCache.delete(context, FILE_KEY_DOUBAN_ADS);
            String json = JsonUtils.getGson().toJson(doubanAds);
            FileCache.set(context, FILE_KEY_DOUBAN_ADS, json);
        }
    }

    protected static DoubanAds getLocalData(Context context) {
        DoubanAds doubanAds = null;
        String jsonLocal = FileCache.getString(context, FILE_KEY_DOUBAN_ADS);
        // An empty or missing cache entry yields null rather than an empty set.
        if (!TextUtils.isEmpty(jsonLocal)) {
            doubanAds = JsonUtils.getGson().fromJson(new StringReader(jsonLocal),
                    DoubanAds.class);
        }
        return doubanAds;
    }

    /**
     * Returns true only when stats were pending, the upload answered with ADSTAT_RESPONSE_OK and
     * the local stats were cleared. On any other response, or on an exception, the stats stay
     * stored for the next attempt.
     */
    protected static boolean reportStat(DoubanAdApi doubanAdApi) {
        boolean reportSuccess = false;
        if (doubanAdApi != null) {
            String adStatStr = AdStatManager.getInstance().getAdStat();
            Logger.d(TAG, " adStatStr: " + adStatStr);
            if (!TextUtils.isEmpty(adStatStr)) {
    
                try {
                    AdStatResponse response = doubanAdApi.reportAdStat(adStatStr);
                    if (response != null && response.response == ADSTAT_RESPONSE_OK) {
                        // success to upload , delete local data
                        Logger.d(TAG, " upload response ok delete local data");
                        AdStatManager.getInstance().cleanStat();
                        reportSuccess = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return reportSuccess;
    }
      
    
}
