/*
 * Decides which ads from a fetched or cached ad set may be shown right now. dataFilter copies the
 * set's show flag and sleep time into a new container and keeps only the ads for which isValidAd
 * holds. isValidAd chains the network, time-window and daily-cap checks, the optional image-cache
 * check and, for promotion ads, the installed-app check. Those checks read the current network
 * type, the clock, per-ad show counts from AdOpRecordManager, the image loader's file cache and
 * the installed packages, so the same input can give different results on different calls.
 * setCheckDownload only affects filtering done after it is called.
 */
package com.talderex.ad.core;

import static com.talderex.ad.core.Constants.AD_CONN_TYPE_ALL;
import static com.talderex.ad.core.Constants.AD_CONN_TYPE_CONN;
import static com.talderex.ad.core.Constants.AD_CONN_TYPE_FAST_CONN;
import static com.talderex.ad.core.Constants.AD_CONN_TYPE_WIFI_CONN;
import static com.talderex.ad.core.Constants.AD_TYPE_PROMOTION;
import static com.talderex.ad.core.Constants.STAT_NET_2G;
import static com.talderex.ad.core.Constants.STAT_NET_3G;
import static com.talderex.ad.core.Constants.STAT_NET_WIFI;

import android.content.Context;
import android.text.TextUtils;

import com.talderex.ad.image.ImageLoader;
import com.talderex.ad.model.AppInfo;
import com.talderex.ad.model.DoubanAds;
import com.talderex.ad.utils.Logger;
import com.talderex.ad.utils.Utils;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 简单的实现了AdData数据过滤
 * 
 * 多个AdData数据返回时，随机显示。 所以这里并没有根据 priority 做优先判断。  
 */
public class AdDataFilter {

    private static String TAG = AdDataFilter.class.getName();
    /**
     * Captures a leading yyyy-MM-dd HH:mm:ss timestamp in group 1 and lets any tail follow it;
     * getFormatTime uses group 1 to strip extra text before parsing.
     */
    private final static Pattern FORMAT_PATTERN = Pattern.compile("(\\d{4}\\-\\d{2}\\-\\d{2}\\s\\d{2}:\\d{2}:\\d{2}).*");

    private Context mContext;
    /**
     * Set to true in the constructor, so by default an ad whose image is not yet in the file cache
     * is filtered out.
     */
    private boolean mCheckDownload;

    public AdDataFilter(Context context) {
        mContext = context;
        mCheckDownload = true;
    }

    /**
     * 设置 过滤 数据时，是否检查图片下载的状态， 默认是 true 
     * 如果设置为 false, 过滤时就不检查资源的可用性； 这样就允许在 返回的广告数据中的图片url还没有下载的情况下 
     * 通知外部 去下载数据
     * 
     * @param checkDownload
     */
    public void setCheckDownload(boolean checkDownload) {
        mCheckDownload = checkDownload;
    }

    /**
     * Returns null when the input is null or its show flag is 0, so callers must treat null as
     * nothing to show. Otherwise it returns a new container whose list may be empty; the input
     * list is not modified, though the kept ad objects are shared with it.
     */
    public DoubanAds dataFilter(DoubanAds doubanAds) {
        DoubanAds newDoubanAds = null;
        // 目前只是 根据广告的网络限制条件 时间限制()
        if (doubanAds != null && doubanAds.show != 0) {
            List<DoubanAds.DoubanAd> adList = new ArrayList<DoubanAds.DoubanAd>();
            for (DoubanAds.DoubanAd doubanAd : doubanAds.doubanAdList) {
                if (isValidAd(doubanAd)) {
                    adList.add(doubanAd);
                } else {
                    Logger.d(TAG, " invalid Ad " + doubanAd.toString());
                }
            }

            newDoubanAds = new DoubanAds();
            newDoubanAds.show = doubanAds.show;
            newDoubanAds.sleepTime = doubanAds.sleepTime;
            newDoubanAds.doubanAdList = adList;
        }

        return newDoubanAds;
    }

    /**
     * The first three checks short-circuit, so a failed network check skips the clock and record
     * lookups. The cache check runs only when enabled, and only if the earlier checks passed. Ads
     * of the promotion type must also pass checkAppInfo.
     */
    public boolean isValidAd(DoubanAds.DoubanAd doubanAd) {
        boolean checkRet = checkNetWorkCondition(doubanAd.connType)
                && checkTimeSpan(doubanAd.timeSpan) && checkLocalAdOp(doubanAd);

        if (mCheckDownload)
            checkRet = (checkRet && checkResDownload(doubanAd));

        if (AD_TYPE_PROMOTION.equals(doubanAd.type)) {
            checkRet = (checkRet && checkAppInfo(doubanAd.appInfo));
        }
        return checkRet;
        
    }

    public boolean checkResDownload(DoubanAds.DoubanAd doubanAd) {
        boolean isDownload = false;
        if (doubanAd != null) {
            ImageLoader imageLoader = ImageLoader.getInstance();
            // The ad is ready only if the loader maps contentUrl to a file that exists on disk; a
            // null ad counts as not downloaded.
            File cacheFile = imageLoader.getImageFile(doubanAd.contentUrl);
            if (cacheFile != null && cacheFile.exists()) {
                isDownload = true;
            } else {
                Logger.d(TAG, " doubanAd res not download " + doubanAd.id);
            }
        }

        return isDownload;
    }

    /**
     * all_condition passes without reading the network. wifi_connected needs Wi-Fi, connected
     * accepts Wi-Fi, 2G or 3G, and fast_connected accepts 3G or Wi-Fi. Any other value, null
     * included, fails. For example, fast_connected on a network reported as 2G fails, and an
     * unknown network type fails every rule except all_condition.
     */
    public boolean checkNetWorkCondition(String connType) {
        boolean isPass = true;
        if (!AD_CONN_TYPE_ALL.equals(connType)) {
            int curConnType = Utils.getAppNetType(mContext);
            if (AD_CONN_TYPE_WIFI_CONN.equals(connType)) {
                isPass = ( STAT_NET_WIFI == curConnType);
            } else if (AD_CONN_TYPE_CONN.equals(connType)) {
                isPass = (STAT_NET_WIFI == curConnType
                                || STAT_NET_2G == curConnType 
                                || STAT_NET_3G == curConnType);
            } else if (AD_CONN_TYPE_FAST_CONN.equals(connType)) {
                isPass = (STAT_NET_3G == curConnType || STAT_NET_WIFI == curConnType);
            } else {
                isPass = false;
            }
        }

        return isPass;
    }

    /**
     * A null span or a null bound imposes no limit. The start check returns false as soon as now
     * is before the start, and the end check fails once now is past the end. If a bound cannot be
     * parsed, the ParseException is only printed and ends the checks, so the result stays true.
     */
    public boolean checkTimeSpan(DoubanAds.TimeSpan timeSpan) {
        boolean isPass = true;
        if (timeSpan != null) {
            // A new formatter is made on each call, so calls from several pool threads share no
            // formatter state; parsing uses the device's default time zone.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date startDate = new Date();
            Date endDate = new Date();
            try {
                Date now = new Date(System.currentTimeMillis());
                if (timeSpan.startTime != null) {
                    startDate = dateFormat.parse(getFormatTime(timeSpan.startTime));
                    if (now.before(startDate)) {
                        Logger.d(TAG, "start date not come " + startDate.toString() + " now "
                                + now.toString());
                        return false;
                    }
                }

                if (timeSpan.endTime != null) {
                    endDate = dateFormat.parse(getFormatTime(timeSpan.endTime));
                    if (now.after(endDate)) {
                        Logger.d(TAG, " end date is over " + endDate.toString() + " now "
                                + now.toString());
                        isPass = false;
                    }
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return isPass;
    }

    public boolean checkLocalAdOp(DoubanAds.DoubanAd doubanAd) {
        // 本地计数
        AdOpRecordManager manager =  AdOpRecordManager.getInstance(mContext);
        // Compares today's local show count for this ad id with its daily cap. A cap of zero or
        // less means unlimited; with a cap of 3, the ad passes after 2 shows and fails after 3.
        int showTime = manager.getAdOpRecord(doubanAd.id).getOneDayShowTimes();
        return (doubanAd.maxPerDay <= 0 || doubanAd.maxPerDay > showTime);
    }

    /**
     * A null appInfo, or a forced-promotion flag of 1, allows the ad. Otherwise a non-empty
     * package name allows it only while that app is not installed, and an empty name allows it.
     */
    public boolean checkAppInfo(AppInfo appInfo) {
        boolean isAppShow = true;
        if (appInfo != null) {
            if (appInfo.forcePromte == 1) { // 强制推广标示是 1
                isAppShow = true;
            } else {
                if (!TextUtils.isEmpty(appInfo.pkgName)) { // app的包名存在
                    isAppShow = !Utils.appIsInstall(mContext, appInfo.pkgName);
                }
            }
        }
        return isAppShow;
    }

    /**
     * 对时间特殊处理 可以 外部配置 时间的显示格式 可能配置 2013-07-04 00:00:00 可以直接匹配
     * 
     */
    private String getFormatTime(String originTime) {
        // Because find() is unanchored, the first timestamp anywhere in the string is kept and any
        // text before or after it is dropped. A string without such a timestamp is returned
        // unchanged, and dateFormat then accepts or rejects it.
        String formatTime = originTime;
        Matcher matcher = FORMAT_PATTERN.matcher(originTime);
        if (matcher.find()) {
            formatTime = matcher.group(1);
            Logger.d(TAG, " match format time " + formatTime);
        }
        return formatTime;
    }
}
