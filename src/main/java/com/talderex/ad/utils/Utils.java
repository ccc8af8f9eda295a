/*
 * Static helpers used by the ad views and the logger: picking a random ad, package and permission
 * checks, reading an asset as text, network availability and type, screen size, manifest meta-data
 * and a memory budget. Both network methods check ACCESS_NETWORK_STATE through hasPermission
 * before they query ConnectivityManager. Several helpers catch exceptions and return a fallback
 * value instead of throwing.
 */
package com.talderex.ad.utils;

import static com.talderex.ad.core.Constants.STAT_NET_2G;
import static com.talderex.ad.core.Constants.STAT_NET_3G;
import static com.talderex.ad.core.Constants.STAT_NET_UNKNOWN;
import static com.talderex.ad.core.Constants.STAT_NET_WIFI;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.talderex.ad.model.DoubanAds;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Random;

public class Utils {

    /**
     * @param ads DoubanAds
     * @return 一个广告信息
     */
    public static DoubanAds.DoubanAd getRandomAd(DoubanAds ads) {
        // Returns null when ads is null or its list is empty; a non-null ads must carry a non-null
        // doubanAdList. Otherwise each element has an equal chance: with 3 ads, nextInt(3) gives
        // index 0, 1 or 2.
        DoubanAds.DoubanAd adObj = null;
        if (ads != null) {
            List<DoubanAds.DoubanAd> adList = ads.doubanAdList;
            if (adList.size() != 0) {
                Random rand = new Random();
                adObj = adList.get(rand.nextInt(adList.size()));
            }
        }
        return adObj;
    }

    /**
     * @param context Context
     * @param pkgName 包名
     * @return 判断app是否安装
     */
    public static boolean appIsInstall(Context context, String pkgName) {
        PackageManager pm = context.getPackageManager();
        boolean installed = false;
        // Existence is judged only by whether getPackageInfo throws NameNotFoundException. The
        // activity flag only widens the returned info, and that info is discarded.
        try {
            pm.getPackageInfo(pkgName, PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return installed;
    }

    /**
     * @param context  Context
     * @param fileName 文件名
     * @return 文件内容
     */
    public static String readAssetFile(Context context, String fileName) {
        // Lines are joined without their line breaks, so a file holding "a", newline, "b" returns
        // "ab". If anything fails, the partial buffer is dropped and the empty string is returned.
        String res = "";
        try {
            InputStream in = context.getAssets().open(fileName);
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            String line;
            StringBuffer buffer = new StringBuffer();
            line = reader.readLine();
            while (line != null) {
                buffer.append(line);
                line = reader.readLine();
            }
            reader.close();
            res = buffer.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * 该 function 判断网络是否可用，需要 ACCESS_NETWORK_STATE 权限，无权限时视为可用
     */
    public static final boolean isNetworkAvailable(Context context) {
        // Starts true, so a missing permission or a thrown exception both report the network as
        // available. Only a granted permission combined with a null or unavailable active network
        // gives false.
        boolean ret = true;
        try {
            if (hasPermission(context, "android.permission.ACCESS_NETWORK_STATE")) {
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo ni = cm.getActiveNetworkInfo();
                ret = ni != null && ni.isAvailable();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * 该 function 获取当前网络状态
     * 0 - 获取失败
     * 1 - Wifi
     * 2 - EVDO_0 / EVDO_A / UMTS / HSDPA / HSPA / HSPAP / HSUPA
     * 3 - GPRS / EDGE / CDMA / 1xRTT
     * 4 - 未知网络(包括没有权限)
     */
    public static int getAppNetType(Context context) {
        // Stays 0 only when an exception is thrown. A missing permission and no active network
        // both give STAT_NET_UNKNOWN.
        int ret = 0;
        try {
            if (hasPermission(context, "android.permission.ACCESS_NETWORK_STATE")) {
                ConnectivityManager connectivityManager = (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                if (networkInfo == null) {
                    ret = STAT_NET_UNKNOWN;
                } else if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    ret = STAT_NET_WIFI;
                } else {
                    // Every non-Wi-Fi connection is classified by subtype, so any subtype not
                    // listed below, LTE included, gives STAT_NET_UNKNOWN.
                    int subType = networkInfo.getSubtype();
                    switch (subType) {
                        case TelephonyManager.NETWORK_TYPE_GPRS:
                        case TelephonyManager.NETWORK_TYPE_EDGE:
                        case TelephonyManager.NETWORK_TYPE_CDMA:
                        case TelephonyManager.NETWORK_TYPE_1xRTT:
                            ret = STAT_NET_2G;
                            break;
                        case TelephonyManager.NETWORK_TYPE_EVDO_0:
                        case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        case TelephonyManager.NETWORK_TYPE_UMTS:
                        case TelephonyManager.NETWORK_TYPE_HSDPA:
                        case TelephonyManager.NETWORK_TYPE_HSPA:
                        case TelephonyManager.NETWORK_TYPE_HSPAP:
                        case TelephonyManager.NETWORK_TYPE_HSUPA:
                            ret = STAT_NET_3G;
                            break;
                        default:
                            ret = STAT_NET_UNKNOWN;
                            break;
                    }
                }
            } else {
                ret = STAT_NET_UNKNOWN;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * 获得当前应用是否有该权限
     */
    public static boolean hasPermission(Context context, String permission) {
        // Checks the permission against this app's own package name, so the result reflects what
        // the running app was granted.
        PackageManager pm = context.getPackageManager();
        return pm.checkPermission(permission, context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * 获取设备屏幕高度
     */
    public static int getAppDisplayHeight(Context context) {
        // Pixel values come from the resources' display metrics, which follow the current
        // configuration.
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * 获取设备屏幕宽度
     */
    public static int getAppDisplayWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * 获取 app 开发者在 Manifest 中定义的 {@code key} 对应 value
     */
    public static String getAppMetaData(Context context, String key) {
        // If an exception is thrown, for example when the manifest declares no meta-data and
        // metaData is null, the empty string is returned. A bundle that lacks the key makes
        // getString return null instead.
        String ret = "";
        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            ret = applicationInfo.metaData.getString(key);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * percent is a share of the heap limit. With maxMemory at 256 MB and percent 25, the result is
     * 64 MB in bytes. The division by 100f is float division, so 12 gives 0.12 rather than 0. The
     * int cast truncates, and a product above Integer.MAX_VALUE becomes Integer.MAX_VALUE.
     */
    public static int getMemorySize(int percent) {
        return (int) (Runtime.getRuntime().maxMemory() * (percent / 100f));
    }
}
