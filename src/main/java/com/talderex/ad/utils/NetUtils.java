/*
 * Pings an ad's third-party monitor url with a plain GET.
 */
package com.talderex.ad.utils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class NetUtils {

    private static final String TAG = NetUtils.class.getSimpleName();

    /**
     * 请求广告的第三方监控地址 (GET)，不读取返回内容
     */
    public static void reportMonitorUrl(String url) throws IOException {
        // HttpURLConnection's default method is GET. Exceptions from opening or sending reach the
        // caller, and disconnect always runs.
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            int status = conn.getResponseCode(); // sends the request
            Logger.d(TAG, "reportMonitorUrl " + url + " -> " + status);
        } finally {
            conn.disconnect();
        }
    }
}
