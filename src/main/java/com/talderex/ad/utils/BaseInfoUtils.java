/*
 * Reads the host app's identity for requests: its api key from manifest meta-data, and a
 * User-Agent built from the package, version, OS, device model and library version.
 */
package com.talderex.ad.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.talderex.ad.core.Constants;

public class BaseInfoUtils {

    /**
     * 获取 Manifest 中 meta-data "Douban_Apikey" 定义的 api key
     */
    public static String getApiKey(Context context) {
        return Utils.getAppMetaData(context, "Douban_Apikey");
    }

    /**
     * 请求广告时的 User-Agent，如 "com.talderex.artist/1.0 (Android 15; Pixel) DoubanAd/1.0.3"
     */
    public static String getUserAgentInfo(Context context) {
        String pkgName = context.getPackageName();
        String version = "";
        try {
            version = context.getPackageManager().getPackageInfo(pkgName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Build.VERSION.RELEASE and Build.MODEL come from the running device.
        return String.format("%s/%s (Android %s; %s) DoubanAd/%s", pkgName, version,
                Build.VERSION.RELEASE, Build.MODEL, Constants.AD_LIB_VERSION);
    }
}
