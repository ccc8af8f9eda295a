/*
 * Checks which cached ads AdDataFilter keeps. Each case writes an ad list to FileCache as JSON,
 * reads it back through AdManagerHelper.getLocalData, filters it and compares the surviving ids in
 * order. An ad's image counts as cached once an empty file exists at ImageLoader's path for it.
 * Shows are recorded through AdOpRecordManager, and these records follow the ad list stored by
 * AdManagerHelper.saveData.
 */
package com.talderex.ad.core;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.talderex.AppTestCase;
import com.talderex.ad.image.ImageLoader;
import com.talderex.ad.io.FileCache;
import com.talderex.ad.model.DoubanAds;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AdChoiceTest extends AppTestCase {

    private final Context mApp = RuntimeEnvironment.getApplication();

    /** An ad as the server sends it, with its image cached unless told otherwise. */
    private String ad(String id, String fields) throws Exception {
        // Each ad gets its own image URL, so the cached-image check is per ad; only the "noImage"
        // id leaves its file absent.
        String url = "http://img.talderex.com/" + id + ".png";
        if (!id.equals("noImage")) {
            File image = ImageLoader.getInstance().getImageFile(url);
            image.getParentFile().mkdirs();
            new FileOutputStream(image).close();
        }
        // The extra fields come after the default connType, so a connType among them is the later
        // key, and the expected results rely on it taking effect.
        return "{'id':'" + id + "','type':'commercial','contentUrl':'" + url
                + "','connType':'all_condition'" + fields + "}";
    }

    /** Saves the ads to the file cache and chooses from what the cache gives back. */
    private List<String> choose(String... ads) {
        // The JSON is written with single quotes and every single quote is then turned into a
        // double quote, so ids and values here must not contain a single quote.
        FileCache.set(mApp, Constants.FILE_KEY_DOUBAN_ADS, ("{'show':1,'sleepTime':24,"
                + "'doubanAdList':[" + String.join(",", ads) + "]}").replace('\'', '"'));
        DoubanAds chosen = new AdDataFilter(mApp).dataFilter(AdManagerHelper.getLocalData(mApp));
        List<String> ids = new ArrayList<String>();
        for (DoubanAds.DoubanAd ad : chosen.doubanAdList) {
            ids.add(ad.id);
        }
        return ids;
    }

    @Test
    public void keepsOnlyAdsPassingEveryRule() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        // The active network is a connected EDGE mobile link: connected, but by the expected
        // result not fast.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE, true,
                NetworkInfo.State.CONNECTED));
        String installed = ",'type':'promote','appInfo':{'pkgName':'" + mApp.getPackageName() + "'";
        // Kept: ok and anyNet accept this network, and forced is promoted although its package is
        // installed. Dropped: slowNet needs a fast link, early starts in the future, late has
        // already ended, noImage has no cached file, installed promotes the app's own package.
        assertEquals(List.of("ok", "anyNet", "forced"), choose(ad("ok", ""),
                ad("anyNet", ",'connType':'connected'"),
                ad("slowNet", ",'connType':'fast_connected'"),
                ad("early", ",'timeSpan':{'startTime':'2999-01-01 00:00:00'}"),
                ad("late", ",'timeSpan':{'startTime':'2000-01-01 00:00:00 +0800',"
                        + "'endTime':'2001-01-01 00:00:00'}"),
                ad("noImage", ""), ad("installed", installed + "}"),
                ad("forced", installed + ",'forcePromte':1}")));
    }

    @Test
    public void showsReachingMaxPerDayStopTheAdUntilItLeavesTheList() throws Exception {
        String capped = ad("capped", ",'maxPerDay':2");
        // With maxPerDay at 2, one recorded show leaves the ad eligible; the second show reaches
        // the cap.
        AdOpRecordManager.getInstance(mApp).adOpRecord("capped", "ad_op_action_show");
        assertEquals(List.of("capped"), choose(capped));
        AdOpRecordManager.getInstance(mApp).adOpRecord("capped", "ad_op_action_show");
        assertEquals(List.of(), choose(capped));

        // The count outlives the process, and a refresh that keeps the ad keeps it.
        dropSingletons();
        // The manager is created afresh after the singletons are dropped, so the count must come
        // back from storage.
        DoubanAdManager.getInstance(mApp);
        AdManagerHelper.saveData(mApp, AdManagerHelper.getLocalData(mApp));
        assertEquals(List.of(), choose(capped));

        // Storing a list without the ad drops its record, so when the ad returns no shows are
        // counted against it.
        DoubanAds none = new DoubanAds();
        none.doubanAdList = Collections.emptyList();
        AdManagerHelper.saveData(mApp, none);
        assertEquals(List.of("capped"), choose(capped));
    }
}
