/*
 * Runs the ad refresh and the stats upload against a StubServer that the JVM uses as its HTTP
 * proxy, so requests to any host reach it and are recorded in adRequests and statReports.
 * startServer writes the ad list and two images for the server to serve. Each test then triggers
 * DoubanAdManager or AdManagerHelper and uses await to poll for background results. It then checks
 * the request URLs, the cached ad JSON, the last-request time and which pending stats remain.
 */
package com.talderex.ad.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.talderex.AppTestCase;
import com.talderex.ad.image.ImageLoader;
import com.talderex.ad.io.FileCache;
import com.talderex.ad.model.DoubanAds;
import com.talderex.ad.scope.DoubanAdApi;
import com.talderex.ad.scope.api.Api;
import com.talderex.ad.scope.api.JsonUtils;
import com.talderex.ad.scope.api.Utils;
import com.talderex.ad.utils.SharedPrefenrencesUtils;
import com.talderex.stub.StubServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import java.util.function.BooleanSupplier;

/**
 * The ad refresh and the stats report against the stand-in servers, reached as the HTTP proxy.
 */
public class AdRefreshTest extends AppTestCase {

    private static final String IMAGE_1 = "http://img.talderex.com/view/a.png";
    private static final String IMAGE_2 = "http://img3.talderex.com/b.png";
    /**
     * The pending-stats JSON after one impression of ad 7, both as the server receives it and as
     * AdStatManager returns it while unsent.
     */
    private static final String STAT = "{\"7\":{\"impression\":1}}";

    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();

    private final Context mApp = RuntimeEnvironment.getApplication();
    private StubServer mServer;

    private void startServer() throws Exception {
        // The two image URLs use different hosts and paths; the test expects both to be served
        // from the images folder by file name.
        File ads = mTmp.newFile("ads.json");
        Files.writeString(ads.toPath(), "{\"show\":1,\"sleepTime\":24,\"doubanAdList\":["
                + "{\"id\":\"7\",\"type\":\"commercial\",\"duration\":3000,\"contentUrl\":\""
                + IMAGE_1 + "\"},{\"id\":\"8\",\"type\":\"promote\",\"duration\":2000,"
                + "\"contentUrl\":\"" + IMAGE_2 + "\"}]}");
        File images = mTmp.newFolder("images");
        // Both files get the same decoded bytes; later only their presence in the image cache is
        // checked.
        byte[] png = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");
        Files.write(new File(images, "a.png").toPath(), png);
        Files.write(new File(images, "b.png").toPath(), png);
        // The server's port is read back through port() and becomes the proxy port; AppTestCase
        // clears both proxy properties after the test.
        mServer = StubServer.start(0, ads, images);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(mServer.port()));
    }

    @After
    public void stopServer() {
        if (mServer != null) {
            mServer.stop();
        }
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls every 50 ms and fails with "timed out" once 10 s pass without the condition
        // holding.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    @Test
    public void refreshCachesAdsAndImagesAndReportsStats() throws Exception {
        startServer();
        long start = System.currentTimeMillis();
        // An impression is queued first, so the refresh has pending stats to send along.
        AdStatManager.getInstance().statImpress("7");
        // The refresh runs in the background; the await below holds until the stats are cleared
        // and both images are cached.
        DoubanAdManager.getInstance(mApp).doRequestData(null);

        final ImageLoader loader = ImageLoader.getInstance();
        await(() -> AdStatManager.getInstance().getAdStat().isEmpty()
                && loader.getImageFile(IMAGE_1).exists() && loader.getImageFile(IMAGE_2).exists());
        // The udid in the ad request and in the stats report must equal the one Utils.generateUUID
        // gives for this app.
        String udid = Utils.generateUUID(mApp);
        String request = mServer.adRequests.get(0);
        assertTrue(request, request.startsWith("http://api.talderex.com/ad/api/ads?")
                && request.contains("apikey=artist_android") && request.contains("udid=" + udid)
                && request.contains("place=splash_screen") && request.contains("width="
                + com.talderex.ad.utils.Utils.getAppDisplayWidth(mApp)));
        DoubanAds saved = JsonUtils.getGson().fromJson(
                FileCache.getString(mApp, Constants.FILE_KEY_DOUBAN_ADS), DoubanAds.class);
        assertEquals(IMAGE_2, saved.doubanAdList.get(1).contentUrl);
        // A successful refresh stamps the request time at or after start.
        assertTrue(SharedPrefenrencesUtils.getLong(mApp, Constants.SP_KEY_LAST_REQUEST_TIME, 0L)
                >= start);
        // Exactly one report: pending stats are sent once and cleared when the server takes them.
        assertEquals(1, mServer.statReports.size());
        assertEquals(STAT, mServer.statReports.get(0).get("stats"));
        assertEquals(udid, mServer.statReports.get(0).get("udid"));
    }

    @Test
    public void statsStayUnlessTheServerTakesThem() throws Exception {
        startServer();
        // With statResponse set to 1, the server still records the report, but reportStat is
        // expected to return false and the stats to stay queued.
        mServer.statResponse = 1;
        AdStatManager.getInstance().statImpress("7");
        Api api = new Api(mApp, "k", "", "", "u");
        assertFalse(AdManagerHelper.reportStat(new DoubanAdApi(api)));
        assertEquals(STAT, mServer.statReports.get(0).get("stats"));
        assertEquals(STAT, AdStatManager.getInstance().getAdStat());

        api.setApiHost("api.talderex.com/gone"); // an error answer
        assertFalse(AdManagerHelper.reportStat(new DoubanAdApi(api)));
        assertEquals(STAT, AdStatManager.getInstance().getAdStat());
    }

    @Test
    public void debugPointsRefreshAtGivenHostAndKeyUntilSwitchedOff() throws Exception {
        startServer();
        DoubanAdManager manager = DoubanAdManager.getInstance(mApp);
        // Debug mode replaces the host and api key used by refreshes; the first request must carry
        // debug_key.
        manager.setDebug(true, "debug_key", "debug.talderex.com", "debug-agent");
        manager.doRequestData(null);
        await(() -> mServer.adRequests.size() == 1);
        assertTrue(mServer.adRequests.get(0).startsWith("http://debug.talderex.com/ad/api/ads?apikey=debug_key&"));

        manager.setDebug(false, null, null, null);
        // Switching debug off brings back the default host and the artist_android key.
        manager.doRequestData(null);
        await(() -> mServer.adRequests.size() == 2);
        assertTrue(mServer.adRequests.get(1).startsWith("http://api.talderex.com/ad/api/ads?apikey=artist_android&"));

        // more refreshes than the pool's five threads: each one ends and frees its thread
        for (int i = 3; i <= 6; i++) {
            manager.doRequestData(null);
        }
        await(() -> mServer.adRequests.size() == 6);
    }
}
