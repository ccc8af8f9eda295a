/*
 * Shared keys, ad type and network-condition strings, statistic action names, error codes and
 * network type codes used across the ad code. The string values must match those in the ad data,
 * such as connType and type, for AdDataFilter's comparisons to succeed.
 */
package com.talderex.ad.core;

public class Constants {

    // share preference key
    public static final String SP_KEY_LAST_REQUEST_TIME = "sp_key_ad_last_request_time";
    public static final String FILE_KEY_DOUBAN_ADS = "file_key_douban_ads";

    /**
     * Both this and ONE_DAY_TIME_MILS equal one day, 86,400,000 ms; this one is computed entirely
     * in int arithmetic, which still fits.
     */
    public static final long DEFAULT_REQUEST_TIME_ZONE = 24 * 60 * 60 * 1000;
    public static final long ONE_DAY_TIME_MILS = 24 * 3600 * 1000L;

    /**
     * Hours between fetches that checkDataRequest uses when there is no ad set to supply
     * sleepTime.
     */
    public static final int DEFAULT_CHECK_HOUR = 24;

    // 广告 显示位置
    public static final String AD_SHOW_PLACE = "splash_screen";

    // 广告类型
    public final static String AD_TYPE_COMMERCIAL = "commercial";
    public final static String AD_TYPE_PROMOTION = "promote";

    // 广告、推广网络限制类型
    public final static String AD_CONN_TYPE_ALL = "all_condition";
    public final static String AD_CONN_TYPE_WIFI_CONN = "wifi_connected";
    public final static String AD_CONN_TYPE_FAST_CONN = "fast_connected";
    public final static String AD_CONN_TYPE_CONN = "connected";

    public static final String ADSTAT_ACTION_IMPRESSION = "impression";
    public static final String ADSTAT_ACTION_CLICKED = "clicked";
    public static final String ADSTAT_ACTION_CLOSED = "closed";
    public static final String ADSTAT_ACTION_AUTO_CLOSED = "auto_closed";

    /**
     * reportStat clears the local stats only when the server response equals this value.
     */
    public static final int ADSTAT_RESPONSE_OK = 0;
    public static final String DEBUG_FAKE_DATA = "debug_fake_data";

    // 错误码
    public static final int ERROR_CODE_NO_ADS = 1;
    public static final int ERROR_CODE_EXCEPTION = 2;

    // version
    public final static String AD_LIB_VERSION = "1.0.3"; // 内部

    /**
     * Codes compared with Utils.getAppNetType in checkNetWorkCondition; STAT_NET_UNKNOWN passes
     * only the all_condition rule.
     */
    public final static int STAT_NET_WIFI = 1;
    public final static int STAT_NET_3G = 2;
    public final static int STAT_NET_2G = 3;
    public final static int STAT_NET_UNKNOWN = 4;

}
