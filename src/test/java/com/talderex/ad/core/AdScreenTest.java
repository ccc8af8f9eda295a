/*
 * Drives the splash-screen ad on a FragmentActivity under Robolectric, where app time advances
 * only as the main looper is idled or stepped. The first test adds a CommercialFragment directly,
 * with a StubServer as proxy, and checks that the image is fetched, the monitor URL pinged, the
 * show recorded and the impression queued. The other tests cache an ad and its image, call
 * DoubanAdManager.launchAd and step the looper to see when the next activity starts. It should
 * start after the ad's duration, only after the user returns from a click, exactly once after a
 * close, or after three seconds when no ad is cached.
 */
package com.talderex.ad.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.ImageView;

import com.talderex.AppTestCase;
import com.talderex.ad.R;
import com.talderex.ad.image.ImageLoader;
import com.talderex.ad.io.FileCache;
import com.talderex.ad.model.AdLaunchRes;
import com.talderex.ad.model.DoubanAds;
import com.talderex.ad.scope.api.JsonUtils;
import com.talderex.ad.utils.SharedPrefenrencesUtils;
import com.talderex.ad.view.AdBaseFragment;
import com.talderex.ad.view.CommercialFragment;
import com.talderex.ad.view.DefaultFragment;
import com.talderex.stub.StubServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Base64;
import java.util.List;

public class AdScreenTest extends AppTestCase {

    private static final String IMAGE = "http://img.talderex.com/5.png";
    private static final byte[] PNG = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAAB"
            + "CAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");

    private final Context mApp = RuntimeEnvironment.getApplication();
    private final FragmentActivity mActivity = Robolectric.buildActivity(FragmentActivity.class)
            .setup().get();
    /**
     * The cache path for IMAGE: launchWithAd writes it directly, and the first test expects the
     * download to create it.
     */
    private final File mImage = ImageLoader.getInstance().getImageFile(IMAGE);

    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();

    /**
     * Ad 5, shown for 4000 ms on any network and clickable through to redirectUrl; every test uses
     * the same image URL.
     */
    private DoubanAds.DoubanAd ad(String type) {
        DoubanAds.DoubanAd ad = new DoubanAds.DoubanAd();
        ad.id = "5";
        ad.type = type;
        ad.duration = 4000;
        ad.contentUrl = IMAGE;
        ad.connType = "all_condition";
        ad.clickable = 1;
        ad.redirectUrl = "http://site.talderex.com/5";
        return ad;
    }

    private Fragment shown() {
        return mActivity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /**
     * Takes the next started activity off Robolectric's queue, so a later assertNull sees only
     * newer starts. Explicit intents give the component class name, implicit ones such as the
     * click-through give their data URL, and no start gives null.
     */
    private String next() {
        Intent intent = shadowOf(mActivity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent() == null ? intent.getDataString()
                : intent.getComponent().getClassName();
    }

    @Test
    public void shownAdLoadsImageCountsImpressionAndPingsMonitor() throws Exception {
        File images = mTmp.getRoot();
        Files.write(new File(images, "5.png").toPath(), PNG);
        // The ads file does not exist; this test needs only the images folder and the monitor
        // endpoint.
        StubServer server = StubServer.start(0, new File("none"), images);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        DoubanAds.DoubanAd ad = ad("commercial");
        ad.adMonitorUrl = "http://monitor.talderex.com/imp?ad=5";
        try {
            mActivity.getSupportFragmentManager().beginTransaction().add(android.R.id.content,
                    new CommercialFragment(ad, new AdLaunchRes(0, 0, 0, "", -1))).commit();
            // Idling runs the fragment's start; the monitor ping arrives asynchronously, hence up
            // to 200 waits of 10 ms.
            shadowOf(Looper.getMainLooper()).idle();
            for (int i = 0; i < 200 && server.monitorPings.isEmpty(); i++) {
                Thread.sleep(10);
            }
            assertEquals("[http://monitor.talderex.com/imp?ad=5]", server.monitorPings.toString());
        } finally {
            server.stop();
        }
        // These checks run after the server has stopped, so the image must already be cached and
        // set on the view.
        assertTrue(mImage.exists());
        assertNotNull(((ImageView) shown().getView().findViewById(R.id.frag_com_splash_screen))
                .getDrawable());
        assertEquals(1,
                AdOpRecordManager.getInstance(mApp).getAdOpRecord("5").getOneDayShowTimes());
        // Pending stats outlive the process.
        dropSingletons();
        DoubanAdManager.getInstance(mApp);
        assertEquals("{\"5\":{\"impression\":1}}", AdStatManager.getInstance().getAdStat());
    }

    /** Launches with the ad and its image cached, and waits until the ad is shown. */
    private void launchWithAd(String type) throws Exception {
        // The image is written where ImageLoader looks, and the last request time is set to now,
        // as a finished refresh leaves it.
        mImage.getParentFile().mkdirs();
        Files.write(mImage.toPath(), PNG);
        DoubanAds ads = new DoubanAds();
        ads.show = 1;
        ads.sleepTime = 24;
        ads.doubanAdList = List.of(ad(type));
        FileCache.set(mApp, Constants.FILE_KEY_DOUBAN_ADS, JsonUtils.getGson().toJson(ads));
        SharedPrefenrencesUtils.putLong(mApp, Constants.SP_KEY_LAST_REQUEST_TIME,
                System.currentTimeMillis());
        DoubanAdManager.getInstance(mApp).launchAd(mActivity, android.R.id.content, Activity.class);
        shadowOf(Looper.getMainLooper()).idle();
        // Right after launch the DefaultFragment is shown; the loop allows up to 200 steps of 10
        // ms, both real and looper time, for the ad fragment to replace it.
        assertTrue(shown() instanceof DefaultFragment);
        for (int i = 0; i < 200 && shown() instanceof DefaultFragment; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        assertEquals(type, ((AdBaseFragment) shown()).getDoubanAdInfo().type);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void launchShowsDefaultThenAdForItsDurationThenNextActivity() throws Exception {
        launchWithAd("commercial");
        // The fade animations take some of the ad's 4 s: neither the 3 s default timer nor an
        // early close may fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertNull(next());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(Activity.class.getName(), next());
        // Moving on also finishes the splash activity.
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void clickedAdWaitsForTheUserToComeBack() throws Exception {
        launchWithAd("commercial");
        // The click opens redirectUrl through an implicit intent, which next() returns as its data
        // string.
        shown().getView().findViewById(R.id.frag_com_splash_screen).performClick();
        assertEquals("http://site.talderex.com/5", next());
        // While the user is away, 5 s of looper time pass, well past the ad's duration, without
        // moving on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        assertNull(next());
        // A second launchAd acts as the user coming back, and the next activity then starts within
        // 1100 ms.
        DoubanAdManager.getInstance(mApp).launchAd(mActivity, android.R.id.content, Activity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(Activity.class.getName(), next());
    }

    @Test
    public void closedAdMovesOnOnce() throws Exception {
        launchWithAd("promote");
        // The promote ad has a close_view; closing it moves on at once.
        shown().getView().findViewById(R.id.close_view).performClick();
        assertEquals(Activity.class.getName(), next());
        // The ad's timer must not start the next activity a second time after the close.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        assertNull(next());
    }

    @Test
    public void withoutAdsLaunchMovesOnAfterThreeSeconds() throws Exception {
        DoubanAdManager.getInstance(mApp).launchAd(mActivity, android.R.id.content, Activity.class);
        // With nothing cached the default screen stays, and its 3 s timer fires between 2900 and
        // 3100 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertTrue(shown() instanceof DefaultFragment);
        assertNull(next());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(Activity.class.getName(), next());
    }
}
