/*
 * Robolectric tests of the splash screen: with no cached ads it hands over to DoubanArtist after
 * about a second, and with a cached commercial ad it shows a CommercialFragment for the ad's
 * duration. That ad's button either queues a download or opens the link outside the app. Ad tests
 * seed the caches with cacheAd, launch the manifest's launcher, and wait in waitForAd for the
 * show_ad log line. Only then do they move the main looper's clock, so every timing checked is in
 * simulated milliseconds.
 */
package com.talderex.artist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.talderex.AppTestCase;
import com.talderex.ad.core.Constants;
import com.talderex.ad.image.ImageLoader;
import com.talderex.ad.io.FileCache;
import com.talderex.ad.utils.SharedPrefenrencesUtils;
import com.talderex.ad.view.CommercialFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

public class SplashActivityTest extends AppTestCase {

    /**
     * Used both as the ad's contentUrl and as the key for ImageLoader's file, so the image written
     * in cacheAd lies where that URL maps.
     */
    private static final String IMAGE = "http://img.talderex.com/splash.png";

    private final Context mApp = RuntimeEnvironment.getApplication();

    /** Starts what the manifest names as the launcher. */
    private Activity launch() throws Exception {
        // The class comes from the launch intent rather than being named directly, so
        // withoutAdsGoesHomeAfterOneSecond fails if the manifest's launcher is not SplashActivity.
        Intent intent = mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName());
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class);
        return Robolectric.buildActivity(launcher, intent).setup().get();
    }

    /** Caches one commercial ad and its image, as a refresh would have left them. */
    private void cacheAd(String appRedirectUrl) throws Exception {
        FileCache.set(mApp, Constants.FILE_KEY_DOUBAN_ADS, "{\"show\":1,\"sleepTime\":24,"
                + "\"doubanAdList\":[{\"id\":\"9\",\"type\":\"commercial\",\"duration\":3000,"
                + "\"contentUrl\":\"" + IMAGE + "\",\"redirectUrl\":\"http://site.talderex.com/9\","
                + "\"appRedirectUrl\":\"" + appRedirectUrl + "\",\"redirectBtnText\":\"Get it\","
                + "\"clickable\":1,\"connType\":\"all_condition\"}]}");
        File image = ImageLoader.getInstance().getImageFile(IMAGE);
        image.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(image)) {
            out.write(java.util.Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg=="));
        }
        SharedPrefenrencesUtils.putLong(mApp, Constants.SP_KEY_LAST_REQUEST_TIME,
                System.currentTimeMillis());
    }

    /** Waits, the clock held, for the worker's ad (its show_ad event); the ad shows within 1 s. */
    private CommercialFragment waitForAd(Activity splash, long millis) throws Exception {
        // Up to 250 rounds of 20 ms, about 5 s of real time, give the worker thread time to
        // finish, while idle() runs posted tasks without moving the clock.
        for (int i = 0; i < 250 && !statsLog().contains("onEvent show_ad"); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The clock moves only here, so millis counts from when the ad showed. A missing fragment
        // gives null, and a fragment of another type throws ClassCastException.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        return (CommercialFragment) ((SplashActivity) splash).getSupportFragmentManager()
                .findFragmentById(android.R.id.content);
    }

    private static String statsLog() {
        return ShadowLog.getLogsForTag("MobileStat").toString();
    }

    @Test
    public void withoutAdsGoesHomeAfterOneSecond() throws Exception {
        Activity splash = launch();
        assertEquals(SplashActivity.class, splash.getClass());
        // Nothing has started 900 ms in, and DoubanArtist has started by 1100 ms, which pins the
        // hand-over between those two marks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertNull(shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(DoubanArtist.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void showsCachedAdForItsDuration() throws Exception {
        cacheAd("");
        Activity splash = launch();
        // The ad lasts 3000 ms, so it is still up at 2900; after 1200 more, 4100 in all, the
        // splash has moved on. instanceof also fails on a null fragment.
        assertTrue(waitForAd(splash, 2900) instanceof CommercialFragment);
        assertTrue(statsLog().contains("onEvent show_ad ad_id:9,type:commercial"));
        assertNull(shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        assertEquals(DoubanArtist.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    /** Taps the shown ad's button; returns how many downloads are queued. */
    private int tapButton(Activity splash) throws Exception {
        // At 1100 ms the tap falls after the ad has shown and before its 3000 ms end.
        waitForAd(splash, 1100).getView().findViewById(com.talderex.ad.R.id.frag_com_redirect_layout)
                .performClick();
        return shadowOf((DownloadManager) mApp.getSystemService(Context.DOWNLOAD_SERVICE))
                .getRequestCount();
    }

    @Test
    public void buttonDownloadsAppLinkOnCompanySite() throws Exception {
        // The link carries &amp; as it would in the JSON, but the queued URI must hold a plain &,
        // so the entity has to be unescaped before the download is queued.
        String appLink = "http://www.talderex.com/doubanapp/artist.apk?from=ad&amp;x=1";
        cacheAd(appLink);
        assertEquals(1, tapButton(launch()));
        DownloadManager dm = (DownloadManager) mApp.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals("http://www.talderex.com/doubanapp/artist.apk?from=ad&x=1",
                shadowOf(shadowOf(dm).getRequest(0)).getUri().toString());
    }

    @Test
    public void buttonOpensOtherLinksOutside() throws Exception {
        // talderex.com/doubanapp appears only in the query, so the app must judge the link's host
        // and path, not search its text, to queue nothing and pass the link on unchanged.
        String other = "http://evil.example.org/?u=talderex.com/doubanapp/a.apk";
        cacheAd(other);
        Activity splash = launch();
        assertEquals(0, tapButton(splash));
        Intent view = shadowOf(splash).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(other, view.getDataString());
    }
}
